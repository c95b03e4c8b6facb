package domain.waterTurns

import play.api.libs.json.{Json, Reads}

/**
 * Every filter is optional: {} gives every water turn.
 */
case class WaterTurnsParameters(search: Option[String],
                                equipments: Option[Seq[Long]],
                                idExploitations: Option[Seq[Int]])

object WaterTurnsParameters {
  implicit val reads: Reads[WaterTurnsParameters] = Json.reads[WaterTurnsParameters]
}
