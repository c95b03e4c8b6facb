package fr.belrabex.daeau.station.links.hydroEntity

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationHydroEntityDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_entite_hydro")

  def getHydroEntitiesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationHydroEntity] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationHydroEntity.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setHydroEntitiesWC(stationType: String, id: Int, links: Seq[StationHydroEntity])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codeentitehydro")))
      .on("codequalitometre" -> id, "codeentitehydro" -> link.hydroEntityCode)
      .executeUpdate()).sum
  }
}
