package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import anorm.{Macro, RowParser}
import play.api.libs.json.{Json, OFormat}

/**
 * A rule applied to a scenario; only active links count.
 */
case class LinkScenarioRule(idRule: Option[Long], active: Option[Boolean])

object LinkScenarioRule {
  implicit val format: OFormat[LinkScenarioRule] = Json.format[LinkScenarioRule]

  val parser: RowParser[LinkScenarioRule] = Macro.parser[LinkScenarioRule]("idregle", "actif")
}
