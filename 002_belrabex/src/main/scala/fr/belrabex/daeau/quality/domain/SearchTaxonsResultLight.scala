/*
 * Holds one row of the light taxon search and maps it from named result columns. The companion's
 * parser binds each constructor field to the column at the same position in its list. The French
 * column names must therefore stay in step with the fields: adding, removing or moving a field
 * means editing both lists in the same order. TaxonsDao.searchTaxonsLight and its WC twin return
 * sequences of this type.
 */
package fr.belrabex.daeau.quality.domain

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/** A taxon count without the counts per sample (p1 to p12). */
case class SearchTaxonsResultLight(stationId: Double,
                                   operationId: Double,
                                   listCode: Option[Double],
                                   indice: Option[Double],
                                   date: Option[DateTime],
                                   taxonCode: Option[String],
                                   countA: Option[Double],
                                   percentageA: Option[Double],
                                   countB: Option[Double],
                                   percentageB: Option[Double],
                                   countC: Option[Double],
                                   percentageC: Option[Double],
                                   unit: Option[String],
                                   remarkCode: Option[Double],
                                   countC2: Option[Double],
                                   qualification: Option[Int],
                                   status: Option[Int],
                                   support: Option[String],
                                   determiner: Option[Int],
                                   developmentCode: Option[Double],
                                   sizeCode: Option[Double])

object SearchTaxonsResultLight {
  /**
   * Fields and names pair by position. For example, the first name codequalitometre fills
   * stationId, the sixth, codetaxon, fills taxonCode, and the last, codetaille, fills sizeCode.
   * stationId and operationId are plain Double, so a null in codequalitometre or codeoperation
   * makes the row fail to parse rather than give None. Every other column may be null and then
   * yields None. Every named column must be in the select.
   */
  val parser: RowParser[SearchTaxonsResultLight] = Macro.parser[SearchTaxonsResultLight](
    "codequalitometre", "codeoperation", "codeliste", "indice", "datedebut", "codetaxon", "denombrementa",
    "pourcentagea", "denombrementb", "pourcentageb", "denombrementc", "pourcentagec", "codeunite", "coderemarque",
    "denombrementc2", "qualification", "statut", "supportbiologique", "codedeterminateur", "codedeveloppement",
    "codetaille")
}
