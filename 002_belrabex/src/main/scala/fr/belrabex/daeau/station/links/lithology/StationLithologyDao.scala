/*
 * Binds StationLinkDao to table lien_qualito_lithologies with StationLithology.parser and supplies
 * a layer's two parameters. Reads and writes forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.lithology

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationLithologyDao
  extends StationLinkDao[StationLithology]("lien_qualito_lithologies", StationLithology.parser) {
  override protected def parameters(link: StationLithology): Seq[NamedParameter] =
    // Both names match the parser's columns, and None binds as null.
    Seq("codelithologie" -> link.lithologyCode, "profondeur" -> link.depth)

  def getLithologiesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLithology] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setLithologiesWC(stationType: String, id: Int, links: Seq[StationLithology])(implicit c: Connection): Int =
    // Drops the second count of the pair.
    replaceLinksWC(stationType, id, links)._1
}
