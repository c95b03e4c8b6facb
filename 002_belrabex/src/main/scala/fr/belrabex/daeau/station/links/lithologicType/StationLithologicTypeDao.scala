/*
 * Binds StationLinkDao to table lien_qualito_type_lithologique with StationLithologicType.parser
 * and builds one link's single parameter. The get and set methods forward to getLinksWC and
 * replaceLinksWC.
 */
package fr.belrabex.daeau.station.links.lithologicType

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.station.links.StationLinkDao

class StationLithologicTypeDao
  extends StationLinkDao[StationLithologicType]("lien_qualito_type_lithologique", StationLithologicType.parser) {
  /**
   * The parameter name is the column the parser reads.
   */
  override protected def parameters(link: StationLithologicType): Seq[NamedParameter] =
    Seq("codetypelithologique" -> link.lithologicTypeCode)

  def getLithologicTypesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLithologicType] =
    getLinksWC(stationType, id)

  /** Replaces the links of the station; gives the rows inserted. */
  def setLithologicTypesWC(stationType: String, id: Int, links: Seq[StationLithologicType])(implicit c: Connection): Int =
    // Only the first count of the pair is kept.
    replaceLinksWC(stationType, id, links)._1
}
