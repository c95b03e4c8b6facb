package fr.belrabex.daeau.station.links.network

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationNetworkDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_reseaux")

  def getNetworksWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationNetwork] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationNetwork.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setNetworksWC(stationType: String, id: Int, links: Seq[StationNetwork])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codereseau", "datedebut", "datefin")))
      .on("codequalitometre" -> id, "codereseau" -> link.networkCode, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate))
      .executeUpdate()).sum
  }
}
