/*
 * One sample point of a station: an optional identifier and label, read from identifiant and
 * libelle.
 */
package fr.belrabex.daeau.station.links.samplePoints

import anorm.{Macro, RowParser}

case class StationSamplePoint(identifier: Option[String],
                              name: Option[String])

object StationSamplePoint {
  val parser: RowParser[StationSamplePoint] = Macro.parser[StationSamplePoint]("identifiant", "libelle")
}
