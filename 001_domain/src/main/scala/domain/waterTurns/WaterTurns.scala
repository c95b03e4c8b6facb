package domain.waterTurns

import play.api.libs.json.{Json, OFormat}

/**
 * A row of agri_tour_eau, fields in the column order; the names are those of WaterTurnsWithData,
 * so a row read there can be sent back here unchanged.
 */
case class WaterTurns(id: Option[Long],
                      idExploitation: Option[Long],
                      idInstallation: Option[Long],
                      idMat: Option[Long],
                      day1: Option[String],
                      day2: Option[String],
                      day3: Option[String],
                      day4: Option[String],
                      day5: Option[String],
                      day6: Option[String],
                      day7: Option[String],
                      comment: Option[String],
                      idSlot: Option[Long],
                      year: Option[Int])

object WaterTurns {
  implicit val format: OFormat[WaterTurns] = Json.format[WaterTurns]
}
