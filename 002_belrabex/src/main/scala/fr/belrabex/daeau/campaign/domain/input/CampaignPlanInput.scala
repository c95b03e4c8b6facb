/*
 * Carries a plan's start and end dates as JSON. The imported datetimeFormat supplies the DateTime
 * reads and writes that the macro format needs to compile.
 */
package fr.belrabex.daeau.campaign.domain.input

import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

case class CampaignPlanInput(startDate: DateTime, endDate: DateTime)

object CampaignPlanInput {
  implicit val format: Format[CampaignPlanInput] = Json.format[CampaignPlanInput]
}
