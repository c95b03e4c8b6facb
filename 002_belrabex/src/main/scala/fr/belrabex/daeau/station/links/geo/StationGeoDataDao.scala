package fr.belrabex.daeau.station.links.geo

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationGeoDataDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "qualitometres_info_geo")

  def getGeoDataWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationGeoData] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationGeoData.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setGeoDataWC(stationType: String, id: Int, links: Seq[StationGeoData])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "parcelle", "section")))
      .on("codequalitometre" -> id, "parcelle" -> link.parcel, "section" -> link.section)
      .executeUpdate()).sum
  }
}
