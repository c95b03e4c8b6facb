/*
 * User row with a login and optional isadmin text, parsed by position.
 */
package fr.belrabex.daeau.user.model

import anorm.{Macro, RowParser}

case class User(login: String, isAdmin: Option[String])

object User {
  val parser: RowParser[User] = Macro.parser[User]("login", "isadmin")
}
