/*
 * Wraps one habilitation column value; a null value makes the parse fail.
 */
package fr.belrabex.daeau.user.model

import anorm.{Macro, RowParser}

case class UserHabilitation(habilitation: String)

object UserHabilitation {
  val parser: RowParser[UserHabilitation] = Macro.parser[UserHabilitation]("habilitation")
}
