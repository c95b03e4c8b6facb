/*
 * Reads and replaces a station's accessibility links in lien_qualito_accessibilites through
 * StationLinkDao.
 */
package fr.belrabex.daeau.station.links.accessibilities

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationAccessibilitiesDao
  extends StationLinkDao[StationAccessibility]("lien_qualito_accessibilites", StationAccessibility.parser) {
  override protected def parameters(link: StationAccessibility): Seq[NamedParameter] =
    // StationLinkDao puts codequalitometre before these columns when building each insert.
    Seq("codeacces" -> link.accessCode, "description" -> link.description)

  def getAccessibilitiesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationAccessibility] =
    // StationLinkDao maps only the quality station type to a table, so any other stationType makes
    // the lookup throw.
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setAccessibilitiesWC(stationType: String, id: Int, links: Seq[StationAccessibility])(implicit c: Connection): Int =
    // Drops the deleted count and keeps only the inserted one.
    replaceLinksWC(stationType, id, links)._1
}
