/*
 * Holds one computed measure and maps its row by column name. The model id and the value may be
 * null and become None. A null measure date fails the row. The imported datetimeFormat lets the
 * JSON macro write and read the date, so the same type serves both the query and the response.
 */
package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class CalculatedMeasure(idModel: Option[Int], date: DateTime, value: Option[Double])

object CalculatedMeasure {
  import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat

  implicit val format: OFormat[CalculatedMeasure] = Json.format[CalculatedMeasure]

  val parser: RowParser[CalculatedMeasure] =
    get[Option[Int]]("idmodele") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") map {
      case idModel ~ date ~ value => CalculatedMeasure(idModel, date, value)
    }
}
