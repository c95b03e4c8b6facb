package fr.belrabex.daeau.station.links.samplePoints

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationSamplePointsDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "qualitometres_points")

  def getSamplePointsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationSamplePoint] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationSamplePoint.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setSamplePointsWC(stationType: String, id: Int, links: Seq[StationSamplePoint])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "identifiant", "libelle")))
      .on("codequalitometre" -> id, "identifiant" -> link.identifier, "libelle" -> link.name)
      .executeUpdate()).sum
  }
}
