/*
 * Binds StationLinkDao to table lien_qualito_aquiferes with StationAquifer.parser and supplies one
 * link's named parameters. The get and set methods forward to getLinksWC and replaceLinksWC with
 * the station type and id.
 */
package fr.belrabex.daeau.station.links.aquifer

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationAquiferDao extends StationLinkDao[StationAquifer]("lien_qualito_aquiferes", StationAquifer.parser) {
  /**
   * The bound name is the same column the parser reads.
   */
  override protected def parameters(link: StationAquifer): Seq[NamedParameter] =
    Seq("codeaquifere" -> link.aquiferCode)

  def getStationAquifersWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationAquifer] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setStationAquifersWC(stationType: String, id: Int, links: Seq[StationAquifer])(implicit c: Connection): Int =
    // The ._1 keeps the first count of the pair replaceLinksWC returns.
    replaceLinksWC(stationType, id, links)._1
}
