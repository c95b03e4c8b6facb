/*
 * Maps the nullable codeaquifere column of a row to an optional aquifer code.
 */
package fr.belrabex.daeau.station.links.aquifer

import anorm.{Macro, RowParser}

case class StationAquifer(aquiferCode: Option[Int])

object StationAquifer {
  val parser: RowParser[StationAquifer] = Macro.parser[StationAquifer]("codeaquifere")
}
