package fr.belrabex.daeau.agri_mobile.survey.domain

import play.api.libs.json.{Json, OFormat}

object Input {

  /**
   * A declaration to validate, with the comment written on it.
   */
  case class DeclarationIdCommentInput(idDeclaration: Long, comment: Option[String])

  object DeclarationIdCommentInput {
    implicit val format: OFormat[DeclarationIdCommentInput] = Json.format[DeclarationIdCommentInput]
  }
}
