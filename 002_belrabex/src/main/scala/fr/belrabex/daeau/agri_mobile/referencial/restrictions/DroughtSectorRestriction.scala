package fr.belrabex.daeau.agri_mobile.referencial.restrictions

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/**
 * The water turn restriction (agri_restrictions id) in force in a drought sector (sandre code of
 * PREL_AGRI.SECTEUR_SECHERESSE).
 */
case class DroughtSectorRestriction(idSector: Int, idRestriction: Option[Long])

object DroughtSectorRestriction {
  implicit val format: Format[DroughtSectorRestriction] = Json.format[DroughtSectorRestriction]

  val parser: RowParser[DroughtSectorRestriction] = get[Int]("idsecteur") ~ get[Option[Long]]("idrestriction") map {
    case idSector ~ idRestriction => DroughtSectorRestriction(idSector, idRestriction)
  }
}
