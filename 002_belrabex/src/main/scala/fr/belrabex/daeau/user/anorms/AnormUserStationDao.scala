/*
 * Lists the station identifiers linked to a login for one station type, querying
 * utilisateurs_stations on a borrowed connection.
 */
package fr.belrabex.daeau.user.anorms

import anorm._
import fr.belrabex.daeau.user.itf.UserStationDao
import fr.belrabex.daeau.user.model.UserStation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
  /**
   * Both the login and the type must match; no match gives an empty sequence.
   */
  override def get(login: String, stationType: String): Seq[UserStation] = database.withConnection { implicit c =>
    SQL"SELECT identifiant FROM utilisateurs_stations WHERE login = $login AND typestation = $stationType".as(UserStation.parser.*)
  }
}
