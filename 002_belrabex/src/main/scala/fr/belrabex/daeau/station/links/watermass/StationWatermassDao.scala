package fr.belrabex.daeau.station.links.watermass

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationWatermassDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_masse_eau")

  def getWatermassesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationWatermass] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationWatermass.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setWatermassesWC(stationType: String, id: Int, links: Seq[StationWatermass])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codemasseeau")))
      .on("codequalitometre" -> id, "codemasseeau" -> link.watermassCode)
      .executeUpdate()).sum
  }
}
