/*
 * Binds StationLinkDao to table qualitometres_info_geo with StationGeoData.parser and supplies the
 * two named parameters. The get and set methods forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.geo

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationGeoDataDao extends StationLinkDao[StationGeoData]("qualitometres_info_geo", StationGeoData.parser) {
  /**
   * Names match the parser's columns.
   */
  override protected def parameters(link: StationGeoData): Seq[NamedParameter] =
    Seq("parcelle" -> link.parcel, "section" -> link.section)

  def getGeoDataWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationGeoData] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setGeoDataWC(stationType: String, id: Int, links: Seq[StationGeoData])(implicit c: Connection): Int =
    // Drops the second count of the pair.
    replaceLinksWC(stationType, id, links)._1
}
