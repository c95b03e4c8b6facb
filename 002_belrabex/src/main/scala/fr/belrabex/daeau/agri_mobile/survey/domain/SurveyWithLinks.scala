/*
 * Gives a survey with its parameters a JSON format and a way to build it from a stored Survey plus
 * its parameter list.
 */
package fr.belrabex.daeau.agri_mobile.survey.domain

import fr.belrabex.daeau.agri_mobile.links.survey.parameters.SurveyParam
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A survey with its parameters; linkParams left out keeps the stored parameters on update.
 */
case class SurveyWithLinks(idSurvey: Long,
                           name: Option[String],
                           year: Option[Int],
                           surveyType: Option[Int],
                           comment: Option[String],
                           updateDate: Option[DateTime] = None,
                           updateLogin: Option[String] = None,
                           linkParams: Option[Seq[SurveyParam]] = None)

object SurveyWithLinks {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  implicit val format: OFormat[SurveyWithLinks] = Json.format[SurveyWithLinks]

  /**
   * Always sets linkParams to Some, even for an empty list. So if this value is sent back to
   * updateSurvey, the list is handed to the parameters DAO instead of leaving the stored
   * parameters unchanged.
   */
  def apply(survey: Survey, params: Seq[SurveyParam]): SurveyWithLinks =
    SurveyWithLinks(survey.idSurvey, survey.name, survey.year, survey.surveyType, survey.comment, survey.updateDate, survey.updateLogin, Some(params))
}
