/*
 * One arrangement link of a station: an optional type code and comment, read positionally from
 * typeamenagement and commentaire.
 */
package fr.belrabex.daeau.station.links.arrangements

import anorm.{Macro, RowParser}

case class StationArrangement(arrangementType: Option[Int],
                              comment: Option[String])

object StationArrangement {
  val parser: RowParser[StationArrangement] = Macro.parser[StationArrangement]("typeamenagement", "commentaire")
}
