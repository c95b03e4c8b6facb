/*
 * Declares the read of a management unit's station links on the caller's connection. Guice
 * defaults to AnormManagementUnitsStationLinkDao.
 */
package fr.belrabex.daeau.referentials.managementUnits.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.managementUnits.anorms.AnormManagementUnitsStationLinkDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitStationLink

@ImplementedBy(classOf[AnormManagementUnitsStationLinkDao])
trait ManagementUnitsStationLinkDao {
  /**
   * idUge is matched against codeuge.
   */
  def getManagementUnitStationLinkWC(idUge: Long)(implicit c: Connection): Seq[ManagementUnitStationLink]
}
