/*
 * Carries a parameter code and an optional unit code, read from and written to JSON by a macro
 * format.
 */
package fr.belrabex.daeau.campaign.domain.input

import play.api.libs.json.{Format, Json}

case class CampaignParameterInput(code: String, unitCode: Option[String])

object CampaignParameterInput {
  implicit val format: Format[CampaignParameterInput] = Json.format[CampaignParameterInput]
}
