/*
 * Carries one city's asked, attributed, authorized and consumed volumes, read from a row by column
 * name and carried as JSON.
 */
package domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

case class UgeCityVolume(inseeCode: Option[String],
                         city: Option[String],
                         askedVolume: Option[Double],
                         attributedVolume: Option[Double],
                         authorizedVolume: Option[Double],
                         consumedVolume: Option[Double])

object UgeCityVolume {
  implicit val format: OFormat[UgeCityVolume] = Json.format[UgeCityVolume]

  val parser: RowParser[UgeCityVolume] =
    // Columns are looked up by name, so their order in the query does not matter, but all six
    // names must be present. A NULL gives None.
    get[Option[String]]("codeinsee") ~ get[Option[String]]("commune") ~ get[Option[Double]]("volumedemande") ~
      get[Option[Double]]("volumeattribue") ~ get[Option[Double]]("volumeautorise") ~ get[Option[Double]]("volumeconsomme") map {
      case inseeCode ~ city ~ asked ~ attributed ~ authorized ~ consumed =>
        UgeCityVolume(inseeCode, city, asked, attributed, authorized, consumed)
    }
}
