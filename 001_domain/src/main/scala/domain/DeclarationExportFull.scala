package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{Macro, RowParser}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * One declaration of a survey with its exploitation's manager and codifications.
 * Field order is the column order of the query, which the parser reads by position.
 */
case class DeclarationExportFull(
  idDeclaration: Option[Long],
  updateDate: Option[DateTime],
  activityEndDate: Option[DateTime],
  codification: Option[String],
  structureType: Option[String],
  civility: Option[String],
  managerCode: Option[Long],
  name: Option[String],
  birthDate: Option[DateTime],
  address: Option[String],
  additionalAddress: Option[String],
  cityCode: Option[String],
  postalCode: Option[String],
  cityName: Option[String],
  phone: Option[String],
  mobile: Option[String],
  fax: Option[String],
  email: Option[String],
  comment: Option[String],
  siret: Option[String],
  pacage: Option[String],
  octagriAura: Option[String],
  octagriLocal: Option[String],
  muse: Option[String],
  agency: Option[String],
  advancement: Option[String])

object DeclarationExportFull {
  import fr.belrabex.utils.DateTimeFormatUtil._
  implicit val parser: RowParser[DeclarationExportFull] = Macro.indexedParser[DeclarationExportFull]
  implicit val format: Format[DeclarationExportFull] = Jsonx.formatCaseClass[DeclarationExportFull]
}
