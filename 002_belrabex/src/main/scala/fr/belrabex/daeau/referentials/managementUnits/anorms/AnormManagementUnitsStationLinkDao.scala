/*
 * Lists the stations linked to one management unit, using the caller's connection.
 */
package fr.belrabex.daeau.referentials.managementUnits.anorms

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsStationLinkDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitStationLink
import javax.inject.Singleton

@Singleton
class AnormManagementUnitsStationLinkDao extends ManagementUnitsStationLinkDao {
  override def getManagementUnitStationLinkWC(idUge: Long)(implicit c: Connection): Seq[ManagementUnitStationLink] =
    // idUge is bound as a parameter. A unit with no links gives an empty Seq, and rows come in no
    // set order.
    SQL"select typestation, codestation, reel, previ, coeffreel, coeffprevi from aep_uge_stations where codeuge = $idUge"
      .as(ManagementUnitStationLink.parser.*)
}
