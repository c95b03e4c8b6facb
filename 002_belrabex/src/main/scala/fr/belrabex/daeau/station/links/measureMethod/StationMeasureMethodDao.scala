/*
 * Binds StationLinkDao to table modes_mesures_qualito with StationMeasureMethod.parser and
 * supplies the parameters of one link. Reads and writes forward to getLinksWC and replaceLinksWC
 * with the station type and id.
 */
package fr.belrabex.daeau.station.links.measureMethod

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationMeasureMethodDao
  extends StationLinkDao[StationMeasureMethod]("modes_mesures_qualito", StationMeasureMethod.parser) {
  /**
   * Dates are converted with toDate, and absent values bind as nulls.
   */
  override protected def parameters(link: StationMeasureMethod): Seq[NamedParameter] =
    Seq("codemodemesure" -> link.methodCode, "datedebut" -> link.startDate.map(_.toDate),
      "datefin" -> link.endDate.map(_.toDate))

  def getMeasureMethodsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationMeasureMethod] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setMeasureMethodsWC(stationType: String, id: Int, links: Seq[StationMeasureMethod])(implicit c: Connection): Int =
    // Only the first count of the pair is returned.
    replaceLinksWC(stationType, id, links)._1
}
