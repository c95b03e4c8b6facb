/*
 * Holds one scenario's attributed volumes in total, low-water and not-low-water, each optionally
 * split into surface and groundwater parts, plus skimming and arbitration flags. Only a JSON
 * format is defined, so it is never read by a row parser here.
 */
package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import play.api.libs.json.{Json, OFormat}

/**
 * The volumes a scenario attributes, in total and split into surface (Sup) and groundwater (Sout) abstractions.
 */
case class PARScenarioVolumes(idScenario: Long,
                              attributedTotal: Double,
                              attributedLowWater: Double,
                              attributedNotLowWater: Double,
                              skimming: Boolean,
                              arbitration: Boolean,
                              attributedTotalSup: Option[Double],
                              attributedTotalSout: Option[Double],
                              attributedLowWaterSup: Option[Double],
                              attributedLowWaterSout: Option[Double],
                              attributedNotLowWaterSup: Option[Double],
                              attributedNotLowWaterSout: Option[Double])

object PARScenarioVolumes {
  implicit val format: OFormat[PARScenarioVolumes] = Json.format[PARScenarioVolumes]
}
