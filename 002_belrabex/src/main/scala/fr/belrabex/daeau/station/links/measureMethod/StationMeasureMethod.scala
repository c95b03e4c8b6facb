/*
 * One measure-method link with an optional code and Joda start and end dates, read positionally
 * from codemodemesure, datedebut and datefin.
 */
package fr.belrabex.daeau.station.links.measureMethod

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationMeasureMethod(methodCode: Option[Int],
                                startDate: Option[DateTime],
                                endDate: Option[DateTime])

object StationMeasureMethod {
  val parser: RowParser[StationMeasureMethod] = Macro.parser[StationMeasureMethod]("codemodemesure", "datedebut", "datefin")
}
