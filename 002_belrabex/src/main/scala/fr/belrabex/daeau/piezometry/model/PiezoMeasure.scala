/*
 * Maps a piezometric measure row by column name. Station code, date and measure type are required,
 * so a null in any of them fails the row. A null value becomes None.
 */
package fr.belrabex.daeau.piezometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class PiezoMeasure(piezoId: Int, date: DateTime, dataType: Int, value: Option[Double])

object PiezoMeasure {
  val parser: RowParser[PiezoMeasure] =
    get[Int]("codestation") ~ get[DateTime]("datemesure") ~ get[Int]("typemesure") ~ get[Option[Double]]("valeur") map {
      case piezoId ~ date ~ dataType ~ value => PiezoMeasure(piezoId, date, dataType, value)
    }
}
