/*
 * Maps the light listing row of a qualitometer: id, code, name, coordinates, town, type and
 * designation.
 */
package fr.belrabex.daeau.quality.model

import anorm.{Macro, RowParser}

case class QualitometerLight(id: Double,
                             code: Option[String],
                             name: Option[String],
                             x: Option[Double],
                             y: Option[Double],
                             projection: Option[Double],
                             townCode: Option[String],
                             stationType: Option[String],
                             designation: Option[String])

object QualitometerLight {
  /**
   * Column order must match field order: codebss fills code, nom fills name and typeprojection
   * fills projection. Only codequalitometre must be non-null.
   */
  val parser: RowParser[QualitometerLight] = Macro.parser[QualitometerLight](
    "codequalitometre", "codebss", "nom", "x", "y", "typeprojection", "codecommune", "typestation", "designation")
}
