package fr.belrabex.daeau.station.links.lithologicType

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

class StationLithologicTypeDao {
  private val tables = Map(StationTypeUtil.QUALITY -> "lien_qualito_type_lithologique")

  def getLithologicTypesWC(stationType: String, id: Double)(implicit c: Connection): Seq[StationLithologicType] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(StationLithologicType.parser.*)

  /** Replaces the links of the station; gives the rows inserted. */
  def setLithologicTypesWC(stationType: String, id: Int, links: Seq[StationLithologicType])(implicit c: Connection): Int = {
    SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    links.map(link => SQL(AbstractDao.insert(tables(stationType), List("codequalitometre", "codetypelithologique")))
      .on("codequalitometre" -> id, "codetypelithologique" -> link.lithologicTypeCode)
      .executeUpdate()).sum
  }
}
