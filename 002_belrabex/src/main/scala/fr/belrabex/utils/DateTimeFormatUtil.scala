/*
 * Play JSON format for Joda DateTime, with an Option variant that maps JSON null to None.
 */
package fr.belrabex.utils

import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Dates travel as epoch milliseconds; an ISO-8601 string is read too.
 */
object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format(
    {
      // Fractions are dropped: 1500.9 reads as the instant 1500 ms.
      case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
      // A malformed string yields a JsError instead of throwing.
      case JsString(text) => try JsSuccess(DateTime.parse(text)) catch { case _: IllegalArgumentException => JsError("error.expected.date.isoformat") }
      case _ => JsError("error.expected.date")
    },
    (date: DateTime) => JsNumber(date.getMillis)
  )

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    {
      case JsNull => JsSuccess(None)
      // A non-null value that does not parse stays an error rather than becoming None.
      case json => datetimeFormat.reads(json).map(Some(_))
    },
    (date: Option[DateTime]) => date.map(datetimeFormat.writes).getOrElse(JsNull)
  )
}
