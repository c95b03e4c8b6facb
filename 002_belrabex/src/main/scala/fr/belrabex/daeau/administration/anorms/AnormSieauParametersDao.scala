/*
 * Reads one parametres row by parameter and module through anorm; getString narrows the lookup to
 * the SIEAU module and to a non-null value.
 */
package fr.belrabex.daeau.administration.anorms

import anorm._
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.administration.model.SieauParameter
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  /**
   * singleOpt gives None when no row matches and throws when more than one does.
   */
  override def get(parameter: String, module: String): Option[SieauParameter] = database.withConnection { implicit c =>
    SQL"select parametre, module, valeur from parametres where parametre = $parameter and module = $module"
      .as(SieauParameter.parser.singleOpt)
  }

  /**
   * Returns None both when the row is missing and when its valeur is null.
   */
  override def getString(parameter: String): Option[String] = get(parameter, "SIEAU").flatMap(_.value)
}
