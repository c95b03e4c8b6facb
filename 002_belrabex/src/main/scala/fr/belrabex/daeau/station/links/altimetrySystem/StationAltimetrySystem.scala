/*
 * Maps an altimetry system row of a station: altitude, start and end dates and a comment. Every
 * field may be null and is read from a named column.
 */
package fr.belrabex.daeau.station.links.altimetrySystem

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationAltimetrySystem(altitude: Option[Double],
                                  startDate: Option[DateTime],
                                  endDate: Option[DateTime],
                                  comment: Option[String])

object StationAltimetrySystem {
  val parser: RowParser[StationAltimetrySystem] = Macro.parser[StationAltimetrySystem]("altitude", "datedebut", "datefin", "commentaire")
}
