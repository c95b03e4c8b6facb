/*
 * Reads all management unit AUP rows from aep_uge_aup, using a connection that withConnection
 * holds only for this call.
 */
package fr.belrabex.daeau.referentials.managementUnits.anorms

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsAUPDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitAUP
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormManagementUnitsAUPDao @Inject()(database: Database) extends ManagementUnitsAUPDao {
  override def getAllManagementUnitsAUP: Seq[ManagementUnitAUP] = database.withConnection { implicit c =>
    // Returns every unit and every year, unfiltered and in no set order.
    SQL"select codeuge, annee, anneefin, aup from aep_uge_aup".as(ManagementUnitAUP.parser.*)
  }
}
