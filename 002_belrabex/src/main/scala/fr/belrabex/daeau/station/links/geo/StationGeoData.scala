/*
 * One geographic record of a station: optional parcel and section text, from parcelle and section.
 */
package fr.belrabex.daeau.station.links.geo

import anorm.{Macro, RowParser}

case class StationGeoData(parcel: Option[String],
                          section: Option[String])

object StationGeoData {
  val parser: RowParser[StationGeoData] = Macro.parser[StationGeoData]("parcelle", "section")
}
