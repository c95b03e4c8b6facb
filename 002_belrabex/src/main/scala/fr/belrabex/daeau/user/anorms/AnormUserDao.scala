/*
 * Fetches the user row for a login on a connection borrowed for the call.
 */
package fr.belrabex.daeau.user.anorms

import anorm._
import fr.belrabex.daeau.user.itf.UserDao
import fr.belrabex.daeau.user.model.User
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormUserDao @Inject()(database: Database) extends UserDao {
  /**
   * singleOpt gives None on no match and an error on several matches.
   */
  override def get(login: String): Option[User] = database.withConnection { implicit c =>
    SQL"SELECT login, isadmin FROM utilisateurs WHERE login = $login".as(User.parser.singleOpt)
  }
}
