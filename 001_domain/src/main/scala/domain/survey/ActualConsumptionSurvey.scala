package domain.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{Macro, RowParser}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * One row of the actual consumption export of a survey: a counter's readings or a pump's estimate.
 * Field order is the column order of the query, which the parser reads by position.
 */
case class ActualConsumptionSurvey(
  survey: Option[String],
  year: Option[Int],
  codification: Option[String],
  samplingPoint: Option[String],
  pump: Option[String],
  counter: Option[String],
  indexOrVolume: Option[String],
  startDate: Option[DateTime],
  endDate: Option[DateTime],
  volume: Option[Double],
  readingCoefficient: Option[Double],
  username: Option[String],
  siret: Option[String],
  structureType: Option[String],
  municipalityCode: Option[String],
  municipalityName: Option[String],
  cadastralParcel: Option[String],
  parcel: Option[String],
  section: Option[String],
  watershed: Option[String],
  idUge: Option[String],
  nameUge: Option[String],
  idUnderUge: Option[String],
  nameUnderUge: Option[String],
  sampleType: Option[String],
  sampleNature: Option[String],
  pumpDistribution: Option[String],
  counterDistribution: Option[String],
  workDepth: Option[Double],
  PAM: Option[Boolean],
  specificPrescriptions: Option[Boolean],
  x: Option[Double],
  y: Option[Double],
  projection: Option[String])

object ActualConsumptionSurvey {
  import fr.belrabex.utils.DateTimeFormatUtil._
  implicit val parser: RowParser[ActualConsumptionSurvey] = Macro.indexedParser[ActualConsumptionSurvey]
  implicit val format: Format[ActualConsumptionSurvey] = Jsonx.formatCaseClass[ActualConsumptionSurvey]
}
