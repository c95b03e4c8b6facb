/*
 * Maps a pluviometric measure row by column name. Station code, date and measure type are
 * required, so a null in any of them fails the row. A null value becomes None.
 */
package fr.belrabex.daeau.pluviometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class PluvioMeasure(pluvioId: Int, date: DateTime, dataType: Int, value: Option[Double])

object PluvioMeasure {
  val parser: RowParser[PluvioMeasure] =
    get[Int]("codestation") ~ get[DateTime]("datemesure") ~ get[Int]("typemesure") ~ get[Option[Double]]("valeur") map {
      case pluvioId ~ date ~ dataType ~ value => PluvioMeasure(pluvioId, date, dataType, value)
    }
}
