package fr.belrabex.daeau.station.links.locations

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationLocationDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "qualitometre_localisations")

  def getLocationsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLocation] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationLocation.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setLocationsWC(stationType: String, id: Int, links: Seq[StationLocation])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "x", "y", "typeprojection", "datedebut")))
      .on("codequalitometre" -> id, "x" -> link.x, "y" -> link.y, "typeprojection" -> link.projection,
        "datedebut" -> link.startDate.map(_.toDate))
      .executeUpdate()).sum
  }
}
