/*
 * Maps a situations_cartes row to its id and optional indicator type. toMapSituation keeps only
 * the id, so the indicator type is dropped in the generic form.
 */
package fr.belrabex.daeau.piezometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.station.mapSituation.MapSituation

case class PiezometryMapSituation(id: Int, indicatorType: Option[String]) {
  def toMapSituation(): MapSituation = MapSituation(id)
}

object PiezometryMapSituation {
  val parser: RowParser[PiezometryMapSituation] =
    get[Int]("id") ~ get[Option[String]]("typeindicateur") map {
      case id ~ indicatorType => PiezometryMapSituation(id, indicatorType)
    }
}
