package fr.belrabex.daeau.station.links.casings

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationCasingDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "qualitometres_tubages")

  def getCasingsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationCasing] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationCasing.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setCasingsWC(stationType: String, id: Int, links: Seq[StationCasing])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "profondeurdebut", "profondeurfin", "diametre", "materiau")))
      .on("codequalitometre" -> id, "profondeurdebut" -> link.startDepth, "profondeurfin" -> link.endDepth,
        "diametre" -> link.diameter, "materiau" -> link.material)
      .executeUpdate()).sum
  }
}
