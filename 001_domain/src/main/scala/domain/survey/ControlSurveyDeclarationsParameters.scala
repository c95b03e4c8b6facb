package domain.survey

import play.api.libs.json.{Json, Reads}

/**
 * Declarations of the survey to control, for the given exploitations (all the survey's when empty).
 * forceCheck also controls the declarations already validated.
 */
case class ControlSurveyDeclarationsParameters(idSurvey: Long,
                                               idExploitations: Seq[Long],
                                               year: Int,
                                               forceCheck: Option[Boolean])

object ControlSurveyDeclarationsParameters {
  implicit val reads: Reads[ControlSurveyDeclarationsParameters] = Json.reads[ControlSurveyDeclarationsParameters]
}
