/*
 * Describes one sampling point with its location, sample type and nature, and four volumes, read
 * from a row by column name and converted to and from JSON.
 */
package domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

case class UgePointVolume(code: Option[String],
                          name: Option[String],
                          city: Option[String],
                          sampleType: Option[Int],
                          sampleNature: Option[Int],
                          parcel: Option[String],
                          x: Option[Double],
                          y: Option[Double],
                          projection: Option[Int],
                          askedVolume: Option[Double],
                          attributedVolume: Option[Double],
                          authorizedVolume: Option[Double],
                          consumedVolume: Option[Double])

object UgePointVolume {
  implicit val format: OFormat[UgePointVolume] = Json.format[UgePointVolume]

  val parser: RowParser[UgePointVolume] =
    // Reads thirteen columns by name: code, nom and commune as text; the sample types and
    // typeprojection as integers; x, y and the volumes as decimals. A column of another SQL type
    // fails the row, and a NULL gives None.
    get[Option[String]]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("commune") ~
      get[Option[Int]]("typeprelevement") ~ get[Option[Int]]("natureprelevement") ~ get[Option[String]]("codeparcelle") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
      get[Option[Double]]("volumedemande") ~ get[Option[Double]]("volumeattribue") ~
      get[Option[Double]]("volumeautorise") ~ get[Option[Double]]("volumeconsomme") map {
      // Names bind in the order of the get calls, so asked through consumed come from
      // volumedemande, volumeattribue, volumeautorise and volumeconsomme.
      case code ~ name ~ city ~ sampleType ~ sampleNature ~ parcel ~ x ~ y ~ projection ~ asked ~ attributed ~ authorized ~ consumed =>
        UgePointVolume(code, name, city, sampleType, sampleNature, parcel, x, y, projection, asked, attributed, authorized, consumed)
    }
}
