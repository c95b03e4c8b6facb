package fr.belrabex.daeau.station.links.measureMethod

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationMeasureMethodDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "modes_mesures_qualito")

  def getMeasureMethodsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationMeasureMethod] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationMeasureMethod.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setMeasureMethodsWC(stationType: String, id: Int, links: Seq[StationMeasureMethod])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codemodemesure", "datedebut", "datefin")))
      .on("codequalitometre" -> id, "codemodemesure" -> link.methodCode, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate))
      .executeUpdate()).sum
  }
}
