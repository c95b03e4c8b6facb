package fr.belrabex.daeau.agri_mobile.links.declaration.installation

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

/**
 * A sampling point declared in an exploitation's declaration (agri_declarations_pt_prel);
 * stateCode 1 used, 2 to close, 3 postponed.
 */
case class DeclarationInstallation(idInstallation: Long, stateCode: Option[Int])

object DeclarationInstallation {
  implicit val format: OFormat[DeclarationInstallation] = Json.format[DeclarationInstallation]

  val parser: RowParser[DeclarationInstallation] = get[Long]("codeinstallation") ~ get[Option[Int]]("codeetat") map {
    case idInstallation ~ stateCode => DeclarationInstallation(idInstallation, stateCode)
  }
}
