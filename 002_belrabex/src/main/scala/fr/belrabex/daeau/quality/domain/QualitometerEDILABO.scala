/*
 * Holds the identity and place of a qualitometer, as read for an EDILABO exchange. Macro.parser
 * pairs the listed column names with the constructor fields by position. For example, the first
 * name, codequalitometre, fills id, and typeprojection fills projection. id and codification are
 * not Options, so a null in either column fails the row. Reordering fields or names without the
 * other shifts every later mapping.
 */
package fr.belrabex.daeau.quality.domain

import anorm.{Macro, RowParser}

case class QualitometerEDILABO(id: Double,
                               code: Option[String],
                               name: Option[String],
                               x: Option[Double],
                               y: Option[Double],
                               projection: Option[Double],
                               townName: Option[String],
                               designation: Option[String],
                               location: Option[String],
                               townCode: Option[String],
                               codification: Int)

object QualitometerEDILABO {
  val parser: RowParser[QualitometerEDILABO] = Macro.parser[QualitometerEDILABO](
    "codequalitometre", "codebss", "nom", "x", "y", "typeprojection", "nomcommune", "designation", "localisation",
    "codecommune", "codification")
}
