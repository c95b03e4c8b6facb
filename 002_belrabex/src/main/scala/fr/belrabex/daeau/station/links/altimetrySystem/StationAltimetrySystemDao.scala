/*
 * Reads and replaces a station's altimetry systems in systemes_altimetriques_qualito through
 * StationLinkDao.
 */
package fr.belrabex.daeau.station.links.altimetrySystem

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationAltimetrySystemDao
  extends StationLinkDao[StationAltimetrySystem]("systemes_altimetriques_qualito", StationAltimetrySystem.parser) {
  override protected def parameters(link: StationAltimetrySystem): Seq[NamedParameter] =
    // Each Joda date is turned into a java.util.Date by toDate before binding, and a None date
    // stays None.
    Seq("altitude" -> link.altitude, "datedebut" -> link.startDate.map(_.toDate),
      "datefin" -> link.endDate.map(_.toDate), "commentaire" -> link.comment)

  def getAltimetrySystemsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationAltimetrySystem] =
    // Only the quality station type has a table here; any other type makes the lookup throw.
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted and the rows deleted. */
  def setAltimetrySystemsWC(stationType: String, id: Int, links: Seq[StationAltimetrySystem])(implicit c: Connection): (Int, Int) =
    // Returns both counts, unlike the accessibilities DAO. For example, replacing two stored rows
    // with three new ones gives (3, 2).
    replaceLinksWC(stationType, id, links)
}
