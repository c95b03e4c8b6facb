/*
 * Holds an index result together with the dates, qualification, status, producer, support and
 * protocol of its operation, read from one joined row. The parser nests Indice.parser inside its
 * own chain, so the query must select Indice's columns alongside the operation columns. Only
 * codequalitometre is required here beyond what Indice.parser itself requires. Every other
 * operation column becomes None when null.
 */
package fr.belrabex.daeau.quality.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.quality.model.Indice
import org.joda.time.DateTime

/** A result with the operation it belongs to. */
case class SearchIndicesResult(stationId: Double,
                               indice: Indice,
                               startDate: Option[DateTime],
                               startHour: Option[DateTime],
                               endDate: Option[DateTime],
                               qualification: Option[Int],
                               status: Option[Int],
                               producer: Option[Int],
                               support: Option[String],
                               method: Option[String])

object SearchIndicesResult {
  /**
   * The pieces combine with ~ left to right, and Indice.parser is consumed as one unit in second
   * place. The pattern in map must list its names in the same order. A mismatch with differing
   * types fails to compile, but a swap between two fields of the same type compiles and silently
   * mixes them.
   */
  val parser: RowParser[SearchIndicesResult] = (
    get[Double]("codequalitometre") ~
      Indice.parser ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[Int]]("qualification") ~
      get[Option[Int]]("statut") ~
      get[Option[Int]]("codeproducteur") ~
      get[Option[String]]("supportbiologique") ~
      get[Option[String]]("protocolebiologique")
    ).map {
    case stationId ~ indice ~ startDate ~ startHour ~ endDate ~ qualification ~ status ~ producer ~ support ~ method =>
      SearchIndicesResult(stationId, indice, startDate, startHour, endDate, qualification, status, producer, support, method)
  }
}
