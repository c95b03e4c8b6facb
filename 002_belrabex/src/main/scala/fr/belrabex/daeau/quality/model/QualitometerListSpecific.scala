/*
 * Maps a qualitometer listing row that adds dates, address, job execution id, internal references
 * and operation statistics to the light fields. QualitometerDao.getListSpecific returns this type.
 */
package fr.belrabex.daeau.quality.model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class QualitometerListSpecific(id: Double,
                                    code: Option[String],
                                    name: Option[String],
                                    x: Option[Double],
                                    y: Option[Double],
                                    projection: Option[Double],
                                    townCode: Option[String],
                                    creation: Option[DateTime],
                                    close: Option[DateTime],
                                    stationType: Option[String],
                                    address: Option[String],
                                    jobExecutionId: Option[Int],
                                    startDate: Option[DateTime],
                                    endDate: Option[DateTime],
                                    operationCount: Option[Long],
                                    internalReferences: Option[String],
                                    designation: Option[String])

object QualitometerListSpecific {
  /**
   * Pairing is positional, and the names mix styles. date_debut, date_fin and nb_operation fill
   * startDate, endDate and operationCount. internalref fills internalReferences, and datecreation
   * and datefermeture fill creation and close. nb_operation must be readable as a Long, and every
   * column but codequalitometre may be null.
   */
  val parser: RowParser[QualitometerListSpecific] = Macro.parser[QualitometerListSpecific](
    "codequalitometre", "codebss", "nom", "x", "y", "typeprojection", "codecommune", "datecreation", "datefermeture",
    "typestation", "adresse", "jobexecutionid", "date_debut", "date_fin", "nb_operation", "internalref", "designation")
}
