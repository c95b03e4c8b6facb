/*
 * Reads every culture ventilation row, using a connection that withConnection opens and closes
 * around the query.
 */
package fr.belrabex.daeau.referentials.cultures.anorms

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.referentials.cultures.itf.CulturesVentilationDao
import fr.belrabex.daeau.referentials.cultures.model.CultureVentilation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormCulturesVentilationDao @Inject()(database: Database) extends CulturesVentilationDao {
  override def getAll: Seq[CultureVentilation] = database.withConnection { implicit c =>
    // There is no where or order by clause, so all rows return in no set order.
    SQL"select idculture, partetiage from agri_cultures_ventilations".as(CultureVentilation.parser.*)
  }
}
