/*
 * One casing section of a station, with start and end depth, diameter and material, all nullable.
 * The parser maps its four columns to the fields in order.
 */
package fr.belrabex.daeau.station.links.casings

import anorm.{Macro, RowParser}

case class StationCasing(startDepth: Option[Double],
                         endDepth: Option[Double],
                         diameter: Option[Double],
                         material: Option[String])

object StationCasing {
  val parser: RowParser[StationCasing] = Macro.parser[StationCasing]("profondeurdebut", "profondeurfin", "diametre", "materiau")
}
