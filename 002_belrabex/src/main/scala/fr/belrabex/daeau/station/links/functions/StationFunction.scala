/*
 * One function link with an optional code and optional Joda start and end dates, read from
 * codefonction, datedebut and datefin.
 */
package fr.belrabex.daeau.station.links.functions

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationFunction(functionCode: Option[Int],
                           startDate: Option[DateTime],
                           endDate: Option[DateTime])

object StationFunction {
  val parser: RowParser[StationFunction] = Macro.parser[StationFunction]("codefonction", "datedebut", "datefin")
}
