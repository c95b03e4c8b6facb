package fr.belrabex.daeau.station.links

import java.sql.Connection

import anorm._
import fr.belrabex.utils.StationTypeUtil
import utils.AbstractDao

/** Links of one kind of a station, read by its code and replaced as a whole; only quality stations have link tables. */
abstract class StationLinkDao[T](qualityTable: String, parser: RowParser[T]) {
  private val tables = Map(StationTypeUtil.QUALITY -> qualityTable)

  /** The columns of a link's row, the station code aside, with their values. */
  protected def parameters(link: T): Seq[NamedParameter]

  protected def getLinksWC(stationType: String, id: Double)(implicit c: Connection): Seq[T] =
    SQL(AbstractDao.findBy(tables(stationType), "codequalitometre")).on("codequalitometre" -> id).as(parser.*)

  /** Deletes the station's links and inserts the given ones; gives the rows inserted and the rows deleted. */
  protected def replaceLinksWC(stationType: String, id: Int, links: Seq[T])(implicit c: Connection): (Int, Int) = {
    val deleted = SQL(s"DELETE FROM ${tables(stationType)} WHERE codequalitometre = {id}").on("id" -> id).executeUpdate()
    val inserted = links.map { link =>
      val values = ("codequalitometre" -> id: NamedParameter) +: parameters(link)
      SQL(AbstractDao.insert(tables(stationType), values.map(_.name).toList)).on(values: _*).executeUpdate()
    }.sum
    (inserted, deleted)
  }
}
