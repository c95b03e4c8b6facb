/*
 * Holds one sampler's contact details with its asked and consumed volumes, read by column name and
 * carried as JSON.
 */
package domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

case class UgeSamplerVolume(code: Option[String],
                            sampler: Option[String],
                            city: Option[String],
                            phone: Option[String],
                            mobile: Option[String],
                            email: Option[String],
                            askedVolume: Option[Double],
                            consumedVolume: Option[Double])

object UgeSamplerVolume {
  implicit val format: OFormat[UgeSamplerVolume] = Json.format[UgeSamplerVolume]

  val parser: RowParser[UgeSamplerVolume] =
    // Unlike UgeCityVolume and UgePointVolume, there is no attributed or authorized volume. Only
    // volumedemande and volumeconsomme are read, each None when NULL.
    get[Option[String]]("code") ~ get[Option[String]]("preleveur") ~ get[Option[String]]("commune") ~
      get[Option[String]]("telephone") ~ get[Option[String]]("portable") ~ get[Option[String]]("email") ~
      get[Option[Double]]("volumedemande") ~ get[Option[Double]]("volumeconsomme") map {
      // Field order follows the get order, so phone, mobile and email come from telephone,
      // portable and email.
      case code ~ sampler ~ city ~ phone ~ mobile ~ email ~ asked ~ consumed =>
        UgeSamplerVolume(code, sampler, city, phone, mobile, email, asked, consumed)
    }
}
