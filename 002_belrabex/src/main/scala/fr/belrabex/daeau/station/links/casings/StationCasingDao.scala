/*
 * Binds StationLinkDao to table qualitometres_tubages with StationCasing.parser and gives the four
 * named parameters of a casing. The get and set methods forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.casings

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationCasingDao extends StationLinkDao[StationCasing]("qualitometres_tubages", StationCasing.parser) {
  /**
   * Each name matches a parser column, so the write and read shapes agree.
   */
  override protected def parameters(link: StationCasing): Seq[NamedParameter] =
    Seq("profondeurdebut" -> link.startDepth, "profondeurfin" -> link.endDepth, "diametre" -> link.diameter,
      "materiau" -> link.material)

  def getCasingsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationCasing] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setCasingsWC(stationType: String, id: Int, links: Seq[StationCasing])(implicit c: Connection): Int =
    // The ._1 drops the second count of the pair.
    replaceLinksWC(stationType, id, links)._1
}
