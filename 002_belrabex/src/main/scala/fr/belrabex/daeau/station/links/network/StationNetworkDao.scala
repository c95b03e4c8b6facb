/*
 * Binds StationLinkDao to table lien_qualito_reseaux with StationNetwork.parser and builds one
 * membership's parameters. The get and set methods forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.network

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationNetworkDao extends StationLinkDao[StationNetwork]("lien_qualito_reseaux", StationNetwork.parser) {
  /**
   * Joda dates become java.util.Date through toDate, and None stays None.
   */
  override protected def parameters(link: StationNetwork): Seq[NamedParameter] =
    Seq("codereseau" -> link.networkCode, "datedebut" -> link.startDate.map(_.toDate),
      "datefin" -> link.endDate.map(_.toDate))

  def getNetworksWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationNetwork] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setNetworksWC(stationType: String, id: Int, links: Seq[StationNetwork])(implicit c: Connection): Int =
    // The ._1 keeps the first count.
    replaceLinksWC(stationType, id, links)._1
}
