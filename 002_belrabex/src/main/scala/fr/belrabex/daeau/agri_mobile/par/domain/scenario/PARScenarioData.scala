package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import play.api.libs.json.{Json, OWrites}

/**
 * A forecast usage of a scenario: the volumes asked and the volumes left once the scenario's rules apply.
 */
case class PARScenarioData(idExploitation: Long,
                           idInstallation: Long,
                           idSurvey: Long,
                           idUsagePrevi: Long,
                           typePrel: Option[Int],
                           volumeAsked: Option[Double],
                           volumeAskedLowWater: Option[Double],
                           volumeImpacted: Option[Double],
                           volumeImpactedLowWater: Option[Double],
                           volumeImpactedNotlowWater: Option[Double])

object PARScenarioData {
  implicit val writes: OWrites[PARScenarioData] = Json.writes[PARScenarioData]
}
