/*
 * Maps a mat_chroniques row to a reading. The material id is required, and a null there fails the
 * row. The measure date and the value become None when null.
 */
package fr.belrabex.daeau.materiel.domain.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A reading of mat_chroniques. */
case class MaterielChronicle(idMat: Long, measureDate: Option[DateTime], value: Option[Double])

object MaterielChronicle {
  val parser: RowParser[MaterielChronicle] =
    get[Long]("idmateriel") ~ get[Option[DateTime]]("datemesure") ~ get[Option[Double]]("mesure") map {
      case idMat ~ measureDate ~ value => MaterielChronicle(idMat, measureDate, value)
    }
}
