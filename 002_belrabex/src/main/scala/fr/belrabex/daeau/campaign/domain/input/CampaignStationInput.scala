/*
 * Carries a station id, typed as a Double, to and from JSON through a macro format.
 */
package fr.belrabex.daeau.campaign.domain.input

import play.api.libs.json.{Format, Json}

case class CampaignStationInput(id: Double)

object CampaignStationInput {
  implicit val format: Format[CampaignStationInput] = Json.format[CampaignStationInput]
}
