package fr.belrabex.daeau.station.links.work

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationWorkDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "qualitometres_ouvrages")

  def getWorkLinkWC(stationType: String, id: Double)(implicit c: Connection): Option[StationWork] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationWork.parser.singleOpt)

  /** Replaces the work of the station; gives the rows inserted. */
  def setWorkLinkWC(stationType: String, id: Int, link: Option[StationWork])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    link.map(work => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codetypeouvrage", "profondeur", "commentaire")))
      .on("codequalitometre" -> id, "codetypeouvrage" -> work.workType, "profondeur" -> work.depth,
        "commentaire" -> work.comment)
      .executeUpdate()).getOrElse(0)
  }
}
