/*
 * Lists the habilitation strings recorded for a login, using one query on a borrowed connection.
 */
package fr.belrabex.daeau.user.anorms

import anorm._
import fr.belrabex.daeau.user.itf.UserHabilitationDao
import fr.belrabex.daeau.user.model.UserHabilitation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormUserHabilitationDao @Inject()(database: Database) extends UserHabilitationDao {
  /**
   * An unknown login yields an empty sequence, since parser.* accepts zero rows.
   */
  override def getAll(login: String): Seq[UserHabilitation] = database.withConnection { implicit c =>
    SQL"SELECT habilitation FROM utilisateurs_habilitations WHERE login = $login".as(UserHabilitation.parser.*)
  }
}
