/*
 * Holds one taxon count of an operation's list, with the station, operation and operation date. It
 * maps thirty-three columns to thirty-three fields. Only stationId and operationId are plain
 * Doubles, so a null codequalitometre or codeoperation fails the row. Every other column becomes
 * None when null.
 */
package fr.belrabex.daeau.quality.domain

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/** A taxon count of an operation's list, with its operation. */
case class SearchTaxonsResult(stationId: Double,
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
                              countP1: Option[Double],
                              countP2: Option[Double],
                              countP3: Option[Double],
                              countP4: Option[Double],
                              countP5: Option[Double],
                              countP6: Option[Double],
                              countP7: Option[Double],
                              countP8: Option[Double],
                              countP9: Option[Double],
                              countP10: Option[Double],
                              countP11: Option[Double],
                              countP12: Option[Double],
                              qualification: Option[Int],
                              status: Option[Int],
                              support: Option[String],
                              determiner: Option[Int],
                              developmentCode: Option[Double],
                              sizeCode: Option[Double])

object SearchTaxonsResult {
  /**
   * Macro.parser pairs these names with the constructor fields by position, not by field name. The
   * sixth, codetaxon, fills taxonCode. The sixteenth, denombrementp1, fills countP1, and
   * denombrementp12 fills countP12. codeunite fills unit. Adding or moving a field needs the same
   * change at the same position in this list.
   */
  val parser: RowParser[SearchTaxonsResult] = Macro.parser[SearchTaxonsResult](
    "codequalitometre", "codeoperation", "codeliste", "indice", "datedebut", "codetaxon", "denombrementa",
    "pourcentagea", "denombrementb", "pourcentageb", "denombrementc", "pourcentagec", "codeunite", "coderemarque",
    "denombrementc2", "denombrementp1", "denombrementp2", "denombrementp3", "denombrementp4", "denombrementp5",
    "denombrementp6", "denombrementp7", "denombrementp8", "denombrementp9", "denombrementp10", "denombrementp11",
    "denombrementp12", "qualification", "statut", "supportbiologique", "codedeterminateur", "codedeveloppement",
    "codetaille")
}
