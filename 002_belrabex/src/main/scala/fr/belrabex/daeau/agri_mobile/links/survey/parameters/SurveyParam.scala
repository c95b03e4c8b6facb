/*
 * Parses agri_enquetes_parametres rows into SurveyParam and defines its JSON format. A null valeur
 * becomes None, while parametre must be non-null.
 */
package fr.belrabex.daeau.agri_mobile.links.survey.parameters

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

/**
 * A parameter of a survey (agri_enquetes_parametres).
 */
case class SurveyParam(parameter: String, value: Option[String])

object SurveyParam {
  implicit val format: OFormat[SurveyParam] = Json.format[SurveyParam]

  val parser: RowParser[SurveyParam] = get[String]("parametre") ~ get[Option[String]]("valeur") map {
    case parameter ~ value => SurveyParam(parameter, value)
  }
}
