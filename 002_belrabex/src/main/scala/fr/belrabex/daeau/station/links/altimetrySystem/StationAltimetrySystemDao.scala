package fr.belrabex.daeau.station.links.altimetrySystem

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationAltimetrySystemDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "systemes_altimetriques_qualito")

  def getAltimetrySystemsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationAltimetrySystem] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationAltimetrySystem.parser.*)

  /** Replaces the links of the station; gives the rows inserted and the rows deleted. */
  def setAltimetrySystemsWC(stationType: String, id: Int, links: Seq[StationAltimetrySystem])(implicit c: Connection): (Int, Int) = {
    val deleted = SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    val inserted = links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "altitude", "datedebut", "datefin", "commentaire")))
      .on("codequalitometre" -> id, "altitude" -> link.altitude, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate), "commentaire" -> link.comment)
      .executeUpdate()).sum
    (inserted, deleted)
  }
}
