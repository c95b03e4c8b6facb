/*
 * Gives one usage and category with its asked and consumed volumes. Usage and category are
 * required text, so a NULL in column 1 or 2 fails the row.
 */
package domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

case class UgeUsageVolume(usage: String, category: String, askedVolume: Option[Double], consumedVolume: Option[Double])

object UgeUsageVolume {
  implicit val format: OFormat[UgeUsageVolume] = Json.format[UgeUsageVolume]

  // Read by position: columns 1 and 2 are both named "coalesce".
  val parser: RowParser[UgeUsageVolume] =
    get[String](1) ~ get[String](2) ~ get[Option[Double]](3) ~ get[Option[Double]](4) map {
      case usage ~ category ~ asked ~ consumed => UgeUsageVolume(usage, category, asked, consumed)
    }
}
