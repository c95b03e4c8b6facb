/*
 * Stamps a qualitometer row's datemaj with the current time, plus either the updating login or a
 * job execution id.
 */
package fr.belrabex.utils

import java.sql.Connection

import anorm._
import org.joda.time.DateTime

object AnormStationUtilDao {
  /**
   * Returns the number of rows updated, so an unknown id gives 0.
   */
  def setQualitometerUpdateDate(id: Double, user: String)(implicit c: Connection): Int =
    SQL"UPDATE qualitometres SET loginmaj = $user, datemaj = ${new DateTime().toDate} WHERE codequalitometre = $id".executeUpdate()

  def setQualitometerExecutionDate(id: Int, jobExecutionId: Int)(implicit c: Connection): Int =
    SQL"UPDATE qualitometres SET jobexecutionid = $jobExecutionId, datemaj = ${new DateTime().toDate} WHERE codequalitometre = $id".executeUpdate()
}
