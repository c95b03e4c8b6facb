package fr.belrabex.daeau.station.links.landmark

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationLandmarkDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "reperes_qualito")

  def getLandmarksWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLandmark] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationLandmark.parser.*)

  /** Replaces the links of the station; gives the rows inserted and the rows deleted. */
  def setLandmarksWC(stationType: String, id: Int, links: Seq[StationLandmark])(implicit c: Connection): (Int, Int) = {
    val deleted = SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    val inserted = links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "hauteur", "datedebut", "datefin", "commentaire")))
      .on("codequalitometre" -> id, "hauteur" -> link.height, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate), "commentaire" -> link.comment)
      .executeUpdate()).sum
    (inserted, deleted)
  }
}
