package fr.belrabex.daeau.agri_mobile.survey.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import play.api.libs.json.{Json, OWrites}

/**
 * A survey with the counts of its declarations: all, completed (last step 4), and those of the
 * exploitations the user administers.
 */
case class SurveyWithStats(survey: Survey, nbDeclarations: Long, nbDeclarationsCompleted: Long, nbUserDeclarations: Long)

object SurveyWithStats {
  implicit val writes: OWrites[SurveyWithStats] = OWrites(s => Json.toJsObject(s.survey) ++ Json.obj(
    "nbDeclarations" -> s.nbDeclarations, "nbDeclarationsCompleted" -> s.nbDeclarationsCompleted, "nbUserDeclarations" -> s.nbUserDeclarations))

  val parser: RowParser[SurveyWithStats] = Survey.parser ~ get[Long]("nbdeclarations") ~ get[Long]("nbdeclarationscompleted") ~
    get[Long]("nbuserdeclarations") map {
    case survey ~ nbDeclarations ~ nbCompleted ~ nbUser => SurveyWithStats(survey, nbDeclarations, nbCompleted, nbUser)
  }
}
