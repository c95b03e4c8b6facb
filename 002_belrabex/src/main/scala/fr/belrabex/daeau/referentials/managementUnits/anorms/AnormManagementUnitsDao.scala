/*
 * Looks up one management unit by its code, using the caller's connection.
 */
package fr.belrabex.daeau.referentials.managementUnits.anorms

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnit
import javax.inject.Singleton

@Singleton
class AnormManagementUnitsDao extends ManagementUnitsDao {
  override def getManagementUnitWC(id: Long)(implicit c: Connection): Option[ManagementUnit] =
    // The interpolator binds id as a parameter. limit 1 keeps singleOpt from failing on several
    // matches, so the result is None when no row matches and the first row otherwise.
    SQL"select codeuge, identifiant, nom, datedebutetiage, datefinetiage from aep_uge where codeuge = $id limit 1".as(ManagementUnit.parser.singleOpt)
}
