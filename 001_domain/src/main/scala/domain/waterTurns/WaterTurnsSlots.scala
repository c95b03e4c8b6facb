package domain.waterTurns

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

case class WaterTurnsSlots(id: Long, year: Option[Int])

object WaterTurnsSlots {
  implicit val format: OFormat[WaterTurnsSlots] = Json.format[WaterTurnsSlots]

  // Read by name, as the slots are selected with "select *"
  val parser: RowParser[WaterTurnsSlots] = get[Long]("idplage") ~ get[Option[Int]]("annee") map {
    case id ~ year => WaterTurnsSlots(id, year)
  }
}
