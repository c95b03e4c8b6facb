package fr.belrabex.daeau.agri_mobile.survey.domain

import play.api.libs.json.{Json, Reads}

/**
 * The survey to copy, with the name and year of the copy (the source's when absent).
 */
case class SurveyDuplicateParams(idSurvey: Long, name: Option[String], year: Option[Int])

object SurveyDuplicateParams {
  implicit val reads: Reads[SurveyDuplicateParams] = Json.reads[SurveyDuplicateParams]
}
