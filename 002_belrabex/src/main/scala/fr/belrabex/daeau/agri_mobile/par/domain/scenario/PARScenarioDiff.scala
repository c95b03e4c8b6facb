package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import play.api.libs.json.{Json, OWrites}

/**
 * The volumes of a scenario's usages, asked and impacted, and what the rules take off (asked minus impacted).
 */
case class PARScenarioDiff(volumeAsked: Double,
                           volumeImpacted: Double,
                           volumeDiff: Double,
                           volumeAskedLowWater: Double,
                           volumeImpactedLowWater: Double,
                           volumeDiffLowWater: Double)

object PARScenarioDiff {
  implicit val writes: OWrites[PARScenarioDiff] = Json.writes[PARScenarioDiff]
}
