/*
 * One dated location of a station: optional x and y coordinates, a numeric projection type from
 * typeprojection, and a Joda start date.
 */
package fr.belrabex.daeau.station.links.locations

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationLocation(x: Option[Double],
                           y: Option[Double],
                           projection: Option[Double],
                           startDate: Option[DateTime])

object StationLocation {
  val parser: RowParser[StationLocation] = Macro.parser[StationLocation]("x", "y", "typeprojection", "datedebut")
}
