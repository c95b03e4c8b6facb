/*
 * Declares the read of all management unit AUP rows. Guice defaults to AnormManagementUnitsAUPDao.
 */
package fr.belrabex.daeau.referentials.managementUnits.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.managementUnits.anorms.AnormManagementUnitsAUPDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitAUP

@ImplementedBy(classOf[AnormManagementUnitsAUPDao])
trait ManagementUnitsAUPDao {
  def getAllManagementUnitsAUP: Seq[ManagementUnitAUP]
}
