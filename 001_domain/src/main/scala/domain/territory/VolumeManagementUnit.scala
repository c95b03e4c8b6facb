/*
 * Represents a management unit and an optional sub-unit with one summed volume and a capacity,
 * read by position from columns 1 to 6 and carried as JSON.
 */
package domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

case class VolumeManagementUnit(idUge: Option[String],
                                nameUge: Option[String],
                                idSubUge: Option[String],
                                nameSubUge: Option[String],
                                volume: Option[Double],
                                capacity: Option[Double])

object VolumeManagementUnit {
  implicit val format: OFormat[VolumeManagementUnit] = Json.format[VolumeManagementUnit]

  // Read by position: the queries name columns 5 and 6 after the volume they sum, or not at all.
  val parser: RowParser[VolumeManagementUnit] =
    // Anorm column indexes start at 1. All six fields are Options, so a query that returns NULL
    // for the sub-unit columns still parses.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[Double]](5) ~ get[Option[Double]](6) map {
      case idUge ~ nameUge ~ idSubUge ~ nameSubUge ~ volume ~ capacity =>
        VolumeManagementUnit(idUge, nameUge, idSubUge, nameSubUge, volume, capacity)
    }
}
