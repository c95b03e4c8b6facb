/*
 * Holds one survey breakdown row with optional unit, sub-unit, sample-type, volume and capacity
 * fields, built from SQL rows by an anorm parser and converted to and from JSON by a Play format.
 */
package domain.survey

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

case class BreakdownSurvey(
  survey: String,
  idUge: Option[String],
  nameUge: Option[String],
  idSubUge: Option[String],
  nameSubUge: Option[String],
  samplesType: Option[String],
  requestedVolume: Option[Double],
  capacity: Option[Double]
)

object BreakdownSurvey {
  import play.api.libs.json.JsPath
  import play.api.libs.json.Reads._
  import play.api.libs.functional.syntax._

  val parser = {
    import anorm.SqlParser.get
    import anorm.~

    // Columns are read by 1-based position, so the query must return them in this order; a NULL in
    // column 1 fails the parse, while other NULLs become None.
    get[String](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~ get[Option[String]](5) ~
      get[Option[String]](6) ~ get[Option[Double]](7) ~ get[Option[Double]](8) map {
      case survey ~ idUge ~ nameUge ~ idSubUge ~ nameSubUge ~ samplesType ~ requestedVolume ~ capacity =>
        BreakdownSurvey(
          survey = survey,
          idUge = idUge,
          nameUge = nameUge,
          idSubUge = idSubUge,
          nameSubUge = nameSubUge,
          samplesType = samplesType,
          requestedVolume = requestedVolume,
          capacity = capacity
        )
    }
  }

  /**
   * Reads only the integer "id" field of a JSON object and fails if it is absent or not an
   * integer.
   */
  val idRead: play.api.libs.json.Reads[Int] = (JsPath \ "id").read[Int]
  /**
   * Builds the JSON format by macro, using the case-class field names as JSON keys.
   */
  implicit val breakdownSurveyFormat: Format[BreakdownSurvey] = Jsonx.formatCaseClass[BreakdownSurvey]
}
