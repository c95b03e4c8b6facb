/*
 * JSON input for createRuleScenarios; the id, update date and login come from the insert.
 */
package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import play.api.libs.json.{Json, Reads}

case class RuleScenariosInput(name: Option[String], ruleType: String, threshold: Option[Double], rate: Option[Double])

object RuleScenariosInput {
  implicit val reads: Reads[RuleScenariosInput] = Json.reads[RuleScenariosInput]
}
