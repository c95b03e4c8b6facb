/*
 * Models a water-turns restriction with level, label, description, comment, color, entry frequency
 * and percentage, all optional. The companion supplies an anorm row parser to read it from SQL
 * results and a play-json Format to convert it to and from JSON.
 */
package domain.waterTurns
import play.api.libs.json._

/**
 * Every field is an Option, so null columns or absent JSON keys become None instead of making
 * parsing fail.
 */
case class WaterTurnsRestriction(
                                    id: Option[Long],
                                    level: Option[Int],
                                    label: Option[String],
                                    description: Option[String],
                                    comment: Option[String],
                                    color: Option[String],
                                    entryFrequency: Option[Int],
                                    entryFrequencyDay: Option[Int],
                                    percentRestriction: Option[Double])

object WaterTurnsRestriction {
  import anorm.{Macro, RowParser}
  import ai.x.play.json.Encoders._
  import ai.x.play.json.Jsonx

  // Columns are read by position (1 to 9), in the order of the case class fields
  implicit val parser: RowParser[WaterTurnsRestriction] = Macro.indexedParser[WaterTurnsRestriction]
  /**
   * One Format handles both reading and writing JSON, with keys taken from the case class field
   * names.
   */
  implicit val format: Format[WaterTurnsRestriction] = Jsonx.formatCaseClass[WaterTurnsRestriction]
}
