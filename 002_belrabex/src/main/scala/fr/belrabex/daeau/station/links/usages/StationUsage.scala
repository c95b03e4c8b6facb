/*
 * One usage link with an optional code and Joda start and end dates, from codeusage, datedebut and
 * datefin.
 */
package fr.belrabex.daeau.station.links.usages

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationUsage(usageCode: Option[Int],
                        startDate: Option[DateTime],
                        endDate: Option[DateTime])

object StationUsage {
  val parser: RowParser[StationUsage] = Macro.parser[StationUsage]("codeusage", "datedebut", "datefin")
}
