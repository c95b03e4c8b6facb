/*
 * Models one operation result row with its Anorm row parser. IndicesDao reads, inserts, updates
 * and deletes this type.
 */
package fr.belrabex.daeau.quality.model

import anorm.{Macro, RowParser}

/** A result of an operation (a row of qualitometres_operations_resultats). */
case class Indice(id: Option[Long],
                  qualitometerId: Option[Double],
                  operationId: Option[Double],
                  indice: Option[Double],
                  parameter: Option[Double],
                  unit: Option[String],
                  result: Option[Double],
                  accreditation: Option[Double],
                  remarkCode: Option[Double],
                  approvalCode: Option[Double],
                  comment: Option[String],
                  codequalification: Option[Double],
                  calcule: Option[Boolean],
                  jobexecutionid: Option[Int])

object Indice {
  /**
   * Names pair with fields by position: codeparametre fills parameter, resultat fills result and
   * codeagrement fills approvalCode. Every field is an Option, so any of these columns may be
   * null. Each column must still be present in the select, or parsing fails.
   */
  val parser: RowParser[Indice] = Macro.parser[Indice](
    "id", "codequalitometre", "codeoperation", "indice", "codeparametre", "codeunite", "resultat", "codeaccreditation",
    "coderemarque", "codeagrement", "commentaire", "codequalification", "calcule", "jobexecutionid")
}
