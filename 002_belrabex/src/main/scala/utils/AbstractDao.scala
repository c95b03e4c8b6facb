package utils

import java.sql.Connection

import anorm._

object AbstractDao {
  /** SELECT of the rows whose key column equals the parameter named after that column. */
  def findBy(table: String, keyColumn: String): String = s"SELECT * FROM $table WHERE $keyColumn = {$keyColumn}"

  /** INSERT of one row, each value a parameter named after its column. */
  def insert(table: String, columns: List[String]): String =
    s"INSERT INTO $table (${columns.mkString(", ")}) VALUES (${columns.map(column => s"{$column}").mkString(", ")})"

  /** One DELETE per table, its conditions joined with AND; the values are SQL literals, spliced as given. */
  def deleteAll(tables: Seq[(String, Seq[(String, String)])])(implicit c: Connection): Int =
    tables.map { case (table, conditions) =>
      SQL(s"DELETE FROM $table WHERE ${conditions.map { case (column, value) => s"$column = $value" }.mkString(" AND ")}").executeUpdate()
    }.sum
}
