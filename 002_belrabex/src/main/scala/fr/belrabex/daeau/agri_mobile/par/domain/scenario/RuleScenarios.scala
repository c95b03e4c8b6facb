package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import anorm.{Macro, RowParser}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A scenario rule: a skimming rule ("ecremage") caps each usage's volume at threshold; an arbitration rule
 * ("arbitrage") reduces it by rate percent.
 */
case class RuleScenarios(id: Long,
                         name: Option[String],
                         ruleType: String,
                         threshold: Option[Double],
                         rate: Option[Double],
                         updateDate: Option[DateTime],
                         updateLogin: Option[String])

object RuleScenarios {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  implicit val format: OFormat[RuleScenarios] = Json.format[RuleScenarios]

  val parser: RowParser[RuleScenarios] =
    Macro.parser[RuleScenarios]("id", "nom", "typeregle", "seuil", "taux", "datemaj", "loginmaj")
}
