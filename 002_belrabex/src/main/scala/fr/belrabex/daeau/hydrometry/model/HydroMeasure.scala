/*
 * Maps a hydrometric measure row to HydroMeasure by column name. Station code, measure date and
 * measure type are required, so a null in any of them fails the row. A null value becomes None.
 */
package fr.belrabex.daeau.hydrometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class HydroMeasure(hydroId: Int, date: DateTime, dataType: Int, value: Option[Double])

object HydroMeasure {
  val parser: RowParser[HydroMeasure] =
    get[Int]("codestation") ~ get[DateTime]("datemesure") ~ get[Int]("typemesure") ~ get[Option[Double]]("valeur") map {
      case hydroId ~ date ~ dataType ~ value => HydroMeasure(hydroId, date, dataType, value)
    }
}
