/*
 * Declares a single management unit lookup, which needs the caller's implicit Connection. Guice
 * defaults to AnormManagementUnitsDao.
 */
package fr.belrabex.daeau.referentials.managementUnits.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.managementUnits.anorms.AnormManagementUnitsDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnit

@ImplementedBy(classOf[AnormManagementUnitsDao])
trait ManagementUnitsDao {
  def getManagementUnitWC(id: Long)(implicit c: Connection): Option[ManagementUnit]
}
