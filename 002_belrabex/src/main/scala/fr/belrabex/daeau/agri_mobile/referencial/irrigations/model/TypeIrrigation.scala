/*
 * Gives an irrigation mode its JSON format and its row parser.
 */
package fr.belrabex.daeau.agri_mobile.referencial.irrigations.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

/**
 * An irrigation mode of agri_usages_modes_irrigation
 */
case class TypeIrrigation(id: Int, label: Option[String])

object TypeIrrigation {
  implicit val format: OFormat[TypeIrrigation] = Json.format[TypeIrrigation]

  /**
   * libelle is read as an Option, so a null label parses to None instead of failing the row.
   */
  val parser: RowParser[TypeIrrigation] = get[Int]("id") ~ get[Option[String]]("libelle") map {
    case id ~ label => TypeIrrigation(id, label)
  }
}
