/*
 * Holds the smallest taxon search row: station, operation, date, taxon and its four counts. The
 * companion maps it from named result columns for TaxonsDao.searchTaxonsUltraLight.
 */
package fr.belrabex.daeau.quality.domain

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/** The counts of a taxon of an operation. */
case class SearchTaxonsResultUltraLight(stationId: Double,
                                        operationId: Double,
                                        indice: Option[Double],
                                        date: Option[DateTime],
                                        taxonCode: Option[String],
                                        countA: Option[Double],
                                        countB: Option[Double],
                                        countC: Option[Double],
                                        countC2: Option[Double])

object SearchTaxonsResultUltraLight {
  /**
   * Pairing is positional: indice takes the third name, datedebut fills date and denombrementc2
   * fills countC2. Only the two id columns reject null.
   */
  val parser: RowParser[SearchTaxonsResultUltraLight] = Macro.parser[SearchTaxonsResultUltraLight](
    "codequalitometre", "codeoperation", "indice", "datedebut", "codetaxon", "denombrementa", "denombrementb",
    "denombrementc", "denombrementc2")
}
