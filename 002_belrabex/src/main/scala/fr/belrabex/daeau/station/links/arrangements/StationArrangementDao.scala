/*
 * Binds StationLinkDao to table lien_qualito_amenagements with StationArrangement.parser and
 * builds one link's named parameters. Reads go through getLinksWC and writes through
 * replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.arrangements

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationArrangementDao
  extends StationLinkDao[StationArrangement]("lien_qualito_amenagements", StationArrangement.parser) {
  /**
   * Names mirror the parser's columns; None values bind as SQL nulls.
   */
  override protected def parameters(link: StationArrangement): Seq[NamedParameter] =
    Seq("typeamenagement" -> link.arrangementType, "commentaire" -> link.comment)

  def getArrangementsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationArrangement] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setArrangementsWC(stationType: String, id: Int, links: Seq[StationArrangement])(implicit c: Connection): Int =
    // Only the first count of the returned pair is kept.
    replaceLinksWC(stationType, id, links)._1
}
