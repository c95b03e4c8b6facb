/*
 * Station code from the identifiant column; it is not optional, so a null fails the parse.
 */
package fr.belrabex.daeau.user.model

import anorm.{Macro, RowParser}

case class UserStation(stationCode: String)

object UserStation {
  val parser: RowParser[UserStation] = Macro.parser[UserStation]("identifiant")
}
