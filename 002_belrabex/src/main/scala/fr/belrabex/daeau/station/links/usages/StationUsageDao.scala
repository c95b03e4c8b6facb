package fr.belrabex.daeau.station.links.usages

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationUsageDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_usages")

  def getUsagesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationUsage] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationUsage.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setUsagesWC(stationType: String, id: Int, links: Seq[StationUsage])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codeusage", "datedebut", "datefin")))
      .on("codequalitometre" -> id, "codeusage" -> link.usageCode, "datedebut" -> link.startDate.map(_.toDate),
        "datefin" -> link.endDate.map(_.toDate))
      .executeUpdate()).sum
  }
}
