/*
 * One lithology layer: an optional text code and depth, from codelithologie and profondeur.
 */
package fr.belrabex.daeau.station.links.lithology

import anorm.{Macro, RowParser}

case class StationLithology(lithologyCode: Option[String],
                            depth: Option[Double])

object StationLithology {
  val parser: RowParser[StationLithology] = Macro.parser[StationLithology]("codelithologie", "profondeur")
}
