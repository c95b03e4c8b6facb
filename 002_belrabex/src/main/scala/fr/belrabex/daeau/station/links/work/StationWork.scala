/*
 * One work record of a station: an optional type code, depth and comment, read positionally.
 */
package fr.belrabex.daeau.station.links.work

import anorm.{Macro, RowParser}

case class StationWork(workType: Option[Int],
                       depth: Option[Double],
                       comment: Option[String])

object StationWork {
  val parser: RowParser[StationWork] = Macro.parser[StationWork]("codetypeouvrage", "profondeur", "commentaire")
}
