/*
 * Holds one survey event and converts it two ways: an Anorm parser that reads a row by column
 * name, and a Play JSON format for the RPC side.
 */
package domain.survey.events.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A row of evenements_agri_enquetes; fields follow the insert column order.
 */
case class SurveyEvent(idSurvey: Long,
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

object SurveyEvent {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  /**
   * Json.format finds the DateTime format for eventDate, closeDate and updateDate through the
   * DateTimeFormatUtil import above.
   */
  implicit val format: OFormat[SurveyEvent] = Json.format[SurveyEvent]

  /**
   * Unlike the format, this parser is not implicit, so callers pass it by name, for example
   * SurveyEvent.parser.*. Only idenquete must be non-null; any other NULL column becomes None.
   */
  val parser: RowParser[SurveyEvent] = {
    get[Long]("idenquete") ~
      get[Option[Long]]("numero") ~
      get[Option[DateTime]]("dateevenement") ~
      get[Option[String]]("commentaires") ~
      get[Option[String]]("type") ~
      get[Option[String]]("typeassocie") ~
      get[Option[Long]]("idassocie") ~
      get[Option[DateTime]]("datecloture") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[Long]]("jobexecutionid") map {
      // The pattern splits the ~ pairs in the order of the get calls. A new column therefore needs
      // a get, a pattern name and a constructor argument, each in the matching place.
      case idSurvey ~ number ~ eventDate ~ comment ~ eventType ~ associateType ~ associateId ~ closeDate ~ updateDate ~ updateLogin ~ jobexecutionid =>
        SurveyEvent(idSurvey, number, eventDate, comment, eventType, associateType, associateId, closeDate, updateDate, updateLogin, jobexecutionid)
    }
  }
}
