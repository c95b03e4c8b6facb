/*
 * Parses a full qualitometer row plus three operation statistics columns into one object.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A qualitometer with the first and last dates of its operations and their number. */
case class QualitometerStat(qualitometer: Qualitometer,
                            startDate: Option[DateTime],
                            endDate: Option[DateTime],
                            operationCount: Option[Long]) {
  /**
   * Forwards to the wrapped qualitometer's id.
   */
  def id: Double = qualitometer.id
}

object QualitometerStat {
  /**
   * Chains Qualitometer.parser with three extra columns. The query must therefore select every
   * column Qualitometer.parser reads, plus date_debut, date_fin and nb_operation. The pattern
   * below unpacks the results in that order.
   */
  val parser: RowParser[QualitometerStat] = Qualitometer.parser ~ get[Option[DateTime]]("date_debut") ~
    get[Option[DateTime]]("date_fin") ~ get[Option[Long]]("nb_operation") map {
    case qualitometer ~ startDate ~ endDate ~ operationCount => QualitometerStat(qualitometer, startDate, endDate, operationCount)
  }
}
