/*
 * Declares the row type of a survey's actual use export with its two conversions: an Anorm parser
 * that fills the 42 fields from columns 1 to 42 in order, and a Play JSON format.
 */
package domain.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{Macro, RowParser}
import play.api.libs.json.Format

/**
 * One row of the actual use export of a survey: a current-year usage of a declared point.
 * Field order is the column order of the query, which the parser reads by position.
 */
case class ActualUseSurvey(
  survey: Option[String],
  year: Option[Int],
  codification: Option[String],
  id: Option[String],
  usage: Option[String],
  culture: Option[String],
  familyCulture: Option[String],
  surface: Option[Double],
  username: Option[String],
  siret: Option[String],
  structureType: Option[String],
  municipalityCode: Option[String],
  municipalityName: Option[String],
  location: Option[String],
  cadastralParcel: Option[String],
  parcel: Option[String],
  section: Option[String],
  watershed: Option[String],
  idUge: Option[String],
  nameUge: Option[String],
  idUnderUge: Option[String],
  nameUnderUge: Option[String],
  aquifer: Option[String],
  sampleType: Option[String],
  sampleNature: Option[String],
  irrigationMethod: Option[String],
  pumps: Option[String],
  noserie: Option[String],
  inUseFlow: Option[String],
  maxFlow: Option[String],
  sollication: Option[String],
  groundType: Option[String],
  groundDepth: Option[String],
  realVolume: Option[Double],
  comment: Option[String],
  capacity: Option[Double],
  detentions: Option[String],
  detentionType: Option[String],
  workDepth: Option[Double],
  PAM: Option[Boolean],
  specificPrescriptions: Option[Boolean],
  advancement: Option[String])

object ActualUseSurvey {
  /**
   * Every field is an Option, so a NULL column gives None instead of failing the row. A column
   * whose SQL type does not convert still fails it, for example text where surface expects a
   * number.
   */
  implicit val parser: RowParser[ActualUseSurvey] = Macro.indexedParser[ActualUseSurvey]
  implicit val format: Format[ActualUseSurvey] = Jsonx.formatCaseClass[ActualUseSurvey]
}
