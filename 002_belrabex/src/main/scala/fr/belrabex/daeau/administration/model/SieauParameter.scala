/*
 * Maps a parametres row to a case class whose value stays optional because valeur may be null.
 */
package fr.belrabex.daeau.administration.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class SieauParameter(parameter: String, module: String, value: Option[String])

object SieauParameter {
  val parser: RowParser[SieauParameter] =
    get[String]("parametre") ~ get[String]("module") ~ get[Option[String]]("valeur") map {
      case parameter ~ module ~ value => SieauParameter(parameter, module, value)
    }
}
