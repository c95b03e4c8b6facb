/*
 * JSON input for createScenarioMultiple; the id and update date come from the insert.
 */
package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import play.api.libs.json.{Json, Reads}

case class PARScenarioInput(idPAR: Long, name: Option[String], statusCode: Option[Int], managementCode: Long)

object PARScenarioInput {
  implicit val reads: Reads[PARScenarioInput] = Json.reads[PARScenarioInput]
}
