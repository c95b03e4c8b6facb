/*
 * Treats a station's work as at most one row of table qualitometres_ouvrages, built on
 * StationLinkDao and StationWork.parser.
 */
package fr.belrabex.daeau.station.links.work

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationWorkDao extends StationLinkDao[StationWork]("qualitometres_ouvrages", StationWork.parser) {
  override protected def parameters(link: StationWork): Seq[NamedParameter] =
    Seq("codetypeouvrage" -> link.workType, "profondeur" -> link.depth, "commentaire" -> link.comment)

  def getWorkLinkWC(stationType: String, id: Double)(implicit c: Connection): Option[StationWork] =
    // headOption keeps only the first row, and no row gives None.
    getLinksWC(stationType, id).headOption

  /** Replaces the work of the station; gives the rows inserted. */
  def setWorkLinkWC(stationType: String, id: Int, link: Option[StationWork])(implicit c: Connection): Int =
    // None becomes an empty sequence and Some becomes one link.
    replaceLinksWC(stationType, id, link.toSeq)._1
}
