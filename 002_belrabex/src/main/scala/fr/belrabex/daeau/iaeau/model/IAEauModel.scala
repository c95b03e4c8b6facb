/*
 * Maps a model row to its id and type. A null in either column fails the parse.
 */
package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class IAEauModel(idModel: Int, typeModel: String)

object IAEauModel {
  val parser: RowParser[IAEauModel] =
    get[Int]("idmodele") ~ get[String]("typemodele") map {
      case idModel ~ typeModel => IAEauModel(idModel, typeModel)
    }
}
