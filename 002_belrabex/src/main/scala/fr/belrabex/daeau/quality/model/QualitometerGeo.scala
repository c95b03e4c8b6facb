/*
 * Maps a qualitometer id with its optional coordinates and projection type from a result row.
 */
package fr.belrabex.daeau.quality.model

import anorm.{Macro, RowParser}

case class QualitometerGeo(id: Double, x: Option[Double], y: Option[Double], projection: Option[Double])

object QualitometerGeo {
  val parser: RowParser[QualitometerGeo] = Macro.parser[QualitometerGeo]("codequalitometre", "x", "y", "typeprojection")
}
