/*
 * Reads irrigation modes from agri_usages_modes_irrigation through Play's Database. Each call
 * borrows its own connection, and rows are mapped with TypeIrrigation.parser.
 */
package fr.belrabex.daeau.agri_mobile.referencial.irrigations.anorms

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.itf.TypeIrrigationDao
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import javax.inject.Inject
import play.api.db.Database

class AnormTypeIrrigationDao @Inject()(implicit database: Database) extends TypeIrrigationDao {
  /**
   * singleOpt gives None when no row has the id, and fails if more than one row comes back.
   */
  override def get(id: Int): Option[TypeIrrigation] = database.withConnection { implicit c =>
    SQL"select id, libelle from agri_usages_modes_irrigation where id = $id".as(TypeIrrigation.parser.singleOpt)
  }

  override def getAll(): Seq[TypeIrrigation] = database.withConnection { implicit c =>
    SQL"select id, libelle from agri_usages_modes_irrigation order by id".as(TypeIrrigation.parser.*)
  }
}
