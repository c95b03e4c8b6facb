/*
 * Holds one dated row of up to four numbers and maps it by column name. Every column is optional,
 * so a null date or value becomes None instead of failing the row. What each value column means
 * depends on the measure type the row was selected with.
 */
package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class GenericMeasure(date: Option[DateTime],
                          value: Option[Double],
                          value2: Option[Double],
                          value3: Option[Double],
                          value4: Option[Double])

object GenericMeasure {
  val parser: RowParser[GenericMeasure] =
    get[Option[DateTime]]("datemesure") ~ get[Option[Double]]("valeur") ~ get[Option[Double]]("valeur2") ~
      get[Option[Double]]("valeur3") ~ get[Option[Double]]("valeur4") map {
      case date ~ value ~ value2 ~ value3 ~ value4 => GenericMeasure(date, value, value2, value3, value4)
    }
}
