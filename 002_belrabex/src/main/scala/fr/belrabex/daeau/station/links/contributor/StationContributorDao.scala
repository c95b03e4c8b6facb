package fr.belrabex.daeau.station.links.contributor

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationContributorDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_intervenants")

  def getContributorLinksWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationContributor] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationContributor.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setContributorLinksWC(stationType: String, id: Int, links: Seq[StationContributor])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codeintervenant", "referenceinterne", "datedebut", "datefin")))
      .on("codequalitometre" -> id, "codeintervenant" -> link.contributorCode,
        "referenceinterne" -> link.internalReference, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate))
      .executeUpdate()).sum
  }
}
