package fr.belrabex.daeau.station.links.accessibilities

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationAccessibilitiesDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_accessibilites")

  def getAccessibilitiesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationAccessibility] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationAccessibility.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setAccessibilitiesWC(stationType: String, id: Int, links: Seq[StationAccessibility])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codeacces", "description")))
      .on("codequalitometre" -> id, "codeacces" -> link.accessCode, "description" -> link.description)
      .executeUpdate()).sum
  }
}
