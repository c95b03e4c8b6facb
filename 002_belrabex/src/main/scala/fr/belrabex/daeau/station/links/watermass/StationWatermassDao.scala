/*
 * Binds StationLinkDao to table lien_qualito_masse_eau with StationWatermass.parser and supplies
 * one link's single parameter. Reads and writes forward to getLinksWC and replaceLinksWC with the
 * station type and id.
 */
package fr.belrabex.daeau.station.links.watermass

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationWatermassDao extends StationLinkDao[StationWatermass]("lien_qualito_masse_eau", StationWatermass.parser) {
  override protected def parameters(link: StationWatermass): Seq[NamedParameter] =
    // The name is the column the parser reads.
    Seq("codemasseeau" -> link.watermassCode)

  def getWatermassesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationWatermass] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setWatermassesWC(stationType: String, id: Int, links: Seq[StationWatermass])(implicit c: Connection): Int =
    // The ._1 keeps the first count.
    replaceLinksWC(stationType, id, links)._1
}
