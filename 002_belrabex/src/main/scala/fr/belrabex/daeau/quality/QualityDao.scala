package fr.belrabex.daeau.quality

import java.sql.Connection

import anorm._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime

@Singleton
class QualityDao @Inject()() {
  /** Stamps the operation with the user and the time of its last change. */
  def updateOperationDateAndLoginWC(qualitometerId: Double, operationId: Double, user: String)(implicit c: Connection): Int =
    SQL"""UPDATE qualitometres_points_operations SET loginmaj = $user, datemaj = ${new DateTime().toDate}
          WHERE codequalitometre = $qualitometerId AND codeoperation = $operationId""".executeUpdate()
}
