/*
 * Binds StationLinkDao to table intervenants_liste_qualito with StationContact.parser and builds
 * the parameters of one contact link. Reads and writes forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.contacts

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationContactsDao extends StationLinkDao[StationContact]("intervenants_liste_qualito", StationContact.parser) {
  /**
   * Joda dates become java.util.Date through toDate for JDBC binding, and a None date stays None.
   */
  override protected def parameters(link: StationContact): Seq[NamedParameter] =
    Seq("codecontact" -> link.contactCode, "datedebut" -> link.startDate.map(_.toDate),
      "datefin" -> link.endDate.map(_.toDate))

  def getStationContactsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationContact] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setStationContactsWC(stationType: String, id: Int, links: Seq[StationContact])(implicit c: Connection): Int =
    // Keeps only the first count of the pair.
    replaceLinksWC(stationType, id, links)._1
}
