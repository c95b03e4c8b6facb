package fr.belrabex.daeau.station.links.arrangements

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationArrangementDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_amenagements")

  def getArrangementsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationArrangement] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationArrangement.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setArrangementsWC(stationType: String, id: Int, links: Seq[StationArrangement])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "typeamenagement", "commentaire")))
      .on("codequalitometre" -> id, "typeamenagement" -> link.arrangementType, "commentaire" -> link.comment)
      .executeUpdate()).sum
  }
}
