package fr.belrabex.daeau.station.links.functions

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationFunctionDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_fonctions")

  def getFunctionsWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationFunction] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationFunction.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setFunctionsWC(stationType: String, id: Int, links: Seq[StationFunction])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codefonction", "datedebut", "datefin")))
      .on("codequalitometre" -> id, "codefonction" -> link.functionCode, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate))
      .executeUpdate()).sum
  }
}
