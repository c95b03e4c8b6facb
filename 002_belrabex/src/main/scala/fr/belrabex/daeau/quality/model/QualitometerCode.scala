/*
 * Maps a qualitometer id and its optional codebss value from a result row.
 */
package fr.belrabex.daeau.quality.model

import anorm.{Macro, RowParser}

case class QualitometerCode(id: Double, code: Option[String])

object QualitometerCode {
  val parser: RowParser[QualitometerCode] = Macro.parser[QualitometerCode]("codequalitometre", "codebss")
}
