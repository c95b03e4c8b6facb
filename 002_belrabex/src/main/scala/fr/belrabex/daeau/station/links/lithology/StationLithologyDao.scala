package fr.belrabex.daeau.station.links.lithology

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationLithologyDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_lithologies")

  def getLithologiesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLithology] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationLithology.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setLithologiesWC(stationType: String, id: Int, links: Seq[StationLithology])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codelithologie", "profondeur")))
      .on("codequalitometre" -> id, "codelithologie" -> link.lithologyCode, "profondeur" -> link.depth)
      .executeUpdate()).sum
  }
}
