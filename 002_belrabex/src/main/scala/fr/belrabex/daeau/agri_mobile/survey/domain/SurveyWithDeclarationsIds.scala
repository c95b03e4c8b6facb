/*
 * Holds a survey's id, name and year with the ids of its declarations, parsed from one aggregated
 * row and written to JSON.
 */
package fr.belrabex.daeau.agri_mobile.survey.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

case class SurveyWithDeclarationsIds(idSurvey: Long, name: Option[String], year: Option[Int], declarationsIds: Seq[Long])

object SurveyWithDeclarationsIds {
  implicit val writes: OWrites[SurveyWithDeclarationsIds] = Json.writes[SurveyWithDeclarationsIds]

  /**
   * declarationsids is read as a SQL array into a List, which is empty for a survey without
   * declarations.
   */
  val parser: RowParser[SurveyWithDeclarationsIds] = get[Long]("id") ~ get[Option[String]]("libelle") ~ get[Option[Int]]("annee") ~
    get[List[Long]]("declarationsids") map {
    case idSurvey ~ name ~ year ~ declarationsIds => SurveyWithDeclarationsIds(idSurvey, name, year, declarationsIds)
  }
}
