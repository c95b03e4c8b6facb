package fr.belrabex.daeau.agri_mobile.survey.domain

import play.api.libs.json.{Json, OWrites}

/**
 * The result of the control of an exploitation's declaration: the anomalies found, none when
 * the declaration is complete.
 */
case class DeclarationControl(idExploitation: Long, idDeclaration: Option[Long], errors: Seq[String])

object DeclarationControl {
  implicit val writes: OWrites[DeclarationControl] = Json.writes[DeclarationControl]
}
