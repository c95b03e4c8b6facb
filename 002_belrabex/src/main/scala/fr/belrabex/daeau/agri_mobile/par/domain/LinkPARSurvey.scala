/*
 * Maps an agri_pars_enquetes row, with idpar and idenquete bound to the fields in order, to a
 * PAR-survey link, and defines its JSON format.
 */
package fr.belrabex.daeau.agri_mobile.par.domain

import anorm.{Macro, RowParser}
import play.api.libs.json.{Json, OFormat}

case class LinkPARSurvey(idPAR: Long, idSurvey: Long)

object LinkPARSurvey {
  implicit val format: OFormat[LinkPARSurvey] = Json.format[LinkPARSurvey]

  val parser: RowParser[LinkPARSurvey] = Macro.parser[LinkPARSurvey]("idpar", "idenquete")
}
