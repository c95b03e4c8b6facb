package fr.belrabex.daeau.station.links.contacts

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationContactsDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "intervenants_liste_qualito")

  def getStationContactsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationContact] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationContact.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setStationContactsWC(stationType: String, id: Int, links: Seq[StationContact])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codecontact", "datedebut", "datefin")))
      .on("codequalitometre" -> id, "codecontact" -> link.contactCode, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate))
      .executeUpdate()).sum
  }
}
