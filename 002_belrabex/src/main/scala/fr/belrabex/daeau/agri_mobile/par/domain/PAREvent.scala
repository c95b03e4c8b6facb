/*
 * Holds evenements_agri_pars rows with a JSON format and a row parser. Macro.parser binds the
 * listed columns to the fields by position, so the names must stay in field order. On insert,
 * number is computed by the DAO and the given value is ignored.
 */
package fr.belrabex.daeau.agri_mobile.par.domain

import anorm.{Macro, RowParser}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A row of evenements_agri_pars; fields follow the insert column order.
 */
case class PAREvent(idPAR: Long,
                    number: Option[Long],
                    eventDate: Option[DateTime],
                    comment: Option[String],
                    eventType: Option[String],
                    associateType: Option[String] = None,
                    associateId: Option[Long] = None,
                    closeDate: Option[DateTime] = None,
                    updateDate: Option[DateTime] = None,
                    updateLogin: Option[String] = None,
                    jobexecutionid: Option[Long] = None)

object PAREvent {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  implicit val writes: OFormat[PAREvent] = Json.format[PAREvent]

  /**
   * Each nullable column maps to an Option field, so a null column gives None.
   */
  val parser: RowParser[PAREvent] = Macro.parser[PAREvent]("idpar", "numero", "dateevenement", "commentaires", "type",
    "typeassocie", "idassocie", "datecloture", "datemaj", "loginmaj", "jobexecutionid")
}
