/*
 * Binds StationLinkDao to table lien_qualito_entite_hydro with StationHydroEntity.parser and
 * builds one link's parameter. Reads and writes forward to getLinksWC and replaceLinksWC with the
 * station type and id.
 */
package fr.belrabex.daeau.station.links.hydroEntity

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationHydroEntityDao
  extends StationLinkDao[StationHydroEntity]("lien_qualito_entite_hydro", StationHydroEntity.parser) {
  /**
   * The code is text, unlike the integer codes of most other links.
   */
  override protected def parameters(link: StationHydroEntity): Seq[NamedParameter] =
    Seq("codeentitehydro" -> link.hydroEntityCode)

  def getHydroEntitiesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationHydroEntity] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setHydroEntitiesWC(stationType: String, id: Int, links: Seq[StationHydroEntity])(implicit c: Connection): Int =
    // Keeps the first count of the pair.
    replaceLinksWC(stationType, id, links)._1
}
