/*
 * One network membership with an optional code and Joda start and end dates, from codereseau,
 * datedebut and datefin.
 */
package fr.belrabex.daeau.station.links.network

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationNetwork(networkCode: Option[Int],
                          startDate: Option[DateTime],
                          endDate: Option[DateTime])

object StationNetwork {
  val parser: RowParser[StationNetwork] = Macro.parser[StationNetwork]("codereseau", "datedebut", "datefin")
}
