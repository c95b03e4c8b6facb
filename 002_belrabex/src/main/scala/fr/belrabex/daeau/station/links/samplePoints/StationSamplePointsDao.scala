/*
 * Binds StationLinkDao to table qualitometres_points with StationSamplePoint.parser and supplies a
 * point's two parameters. Reads and writes forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.samplePoints

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationSamplePointsDao
  extends StationLinkDao[StationSamplePoint]("qualitometres_points", StationSamplePoint.parser) {
  /**
   * The name field binds under libelle, the column the parser reads.
   */
  override protected def parameters(link: StationSamplePoint): Seq[NamedParameter] =
    Seq("identifiant" -> link.identifier, "libelle" -> link.name)

  def getSamplePointsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationSamplePoint] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setSamplePointsWC(stationType: String, id: Int, links: Seq[StationSamplePoint])(implicit c: Connection): Int =
    // Drops the second count of the pair.
    replaceLinksWC(stationType, id, links)._1
}
