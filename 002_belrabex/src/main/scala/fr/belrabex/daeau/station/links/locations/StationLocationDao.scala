/*
 * Binds StationLinkDao to table qualitometre_localisations with StationLocation.parser and builds
 * a location's four parameters. The get and set methods forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.locations

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationLocationDao extends StationLinkDao[StationLocation]("qualitometre_localisations", StationLocation.parser) {
  override protected def parameters(link: StationLocation): Seq[NamedParameter] =
    // The start date goes through toDate for binding.
    Seq("x" -> link.x, "y" -> link.y, "typeprojection" -> link.projection,
      "datedebut" -> link.startDate.map(_.toDate))

  def getLocationsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLocation] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setLocationsWC(stationType: String, id: Int, links: Seq[StationLocation])(implicit c: Connection): Int =
    // Keeps the first count of the returned pair.
    replaceLinksWC(stationType, id, links)._1
}
