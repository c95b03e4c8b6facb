/*
 * Binds StationLinkDao to table lien_qualito_fonctions with StationFunction.parser and builds one
 * link's parameters. Reads and writes forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.functions

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationFunctionDao extends StationLinkDao[StationFunction]("lien_qualito_fonctions", StationFunction.parser) {
  /**
   * Joda dates are converted with toDate before binding, and None stays None.
   */
  override protected def parameters(link: StationFunction): Seq[NamedParameter] =
    Seq("codefonction" -> link.functionCode, "datedebut" -> link.startDate.map(_.toDate),
      "datefin" -> link.endDate.map(_.toDate))

  def getFunctionsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationFunction] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setFunctionsWC(stationType: String, id: Int, links: Seq[StationFunction])(implicit c: Connection): Int =
    // Only the first count of the pair is returned.
    replaceLinksWC(stationType, id, links)._1
}
