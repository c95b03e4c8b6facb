package fr.belrabex.daeau.station.links.aquifer

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationAquiferDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_aquiferes")

  def getStationAquifersWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationAquifer] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationAquifer.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setStationAquifersWC(stationType: String, id: Int, links: Seq[StationAquifer])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codeaquifere")))
      .on("codequalitometre" -> id, "codeaquifere" -> link.aquiferCode)
      .executeUpdate()).sum
  }
}
