/*
 * Binds StationLinkDao to table lien_qualito_usages with StationUsage.parser and builds one usage
 * link's parameters. The get and set methods forward to getLinksWC and replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.usages

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationUsageDao extends StationLinkDao[StationUsage]("lien_qualito_usages", StationUsage.parser) {
  override protected def parameters(link: StationUsage): Seq[NamedParameter] =
    // Dates pass through toDate, and absent values bind as SQL nulls.
    Seq("codeusage" -> link.usageCode, "datedebut" -> link.startDate.map(_.toDate),
      "datefin" -> link.endDate.map(_.toDate))

  def getUsagesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationUsage] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setUsagesWC(stationType: String, id: Int, links: Seq[StationUsage])(implicit c: Connection): Int =
    // Keeps only the first count of the pair.
    replaceLinksWC(stationType, id, links)._1
}
