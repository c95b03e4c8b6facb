/*
 * Binds StationLinkDao to table lien_qualito_intervenants with StationContributor.parser and
 * supplies one link's parameters. The get and set methods forward to getLinksWC and
 * replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.contributor

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationContributorDao
  extends StationLinkDao[StationContributor]("lien_qualito_intervenants", StationContributor.parser) {
  /**
   * Dates go through toDate to java.util.Date, and absent values bind as nulls.
   */
  override protected def parameters(link: StationContributor): Seq[NamedParameter] =
    Seq("codeintervenant" -> link.contributorCode, "referenceinterne" -> link.internalReference,
      "datedebut" -> link.startDate.map(_.toDate), "datefin" -> link.endDate.map(_.toDate))

  def getContributorLinksWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationContributor] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setContributorLinksWC(stationType: String, id: Int, links: Seq[StationContributor])(implicit c: Connection): Int =
    // The ._1 keeps the first count of replaceLinksWC's pair.
    replaceLinksWC(stationType, id, links)._1
}
