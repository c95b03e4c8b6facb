/*
 * Binds StationLinkDao to table reperes_qualito with StationLandmark.parser and supplies the four
 * parameters of a landmark. The get and set methods forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.landmark

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationLandmarkDao extends StationLinkDao[StationLandmark]("reperes_qualito", StationLandmark.parser) {
  /**
   * Dates are converted with toDate to java.util.Date, and None values bind as nulls.
   */
  override protected def parameters(link: StationLandmark): Seq[NamedParameter] =
    Seq("hauteur" -> link.height, "datedebut" -> link.startDate.map(_.toDate),
      "datefin" -> link.endDate.map(_.toDate), "commentaire" -> link.comment)

  def getLandmarksWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLandmark] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted and the rows deleted. */
  def setLandmarksWC(stationType: String, id: Int, links: Seq[StationLandmark])(implicit c: Connection): (Int, Int) =
    // Hands back the whole pair from replaceLinksWC rather than only its first count.
    replaceLinksWC(stationType, id, links)
}
