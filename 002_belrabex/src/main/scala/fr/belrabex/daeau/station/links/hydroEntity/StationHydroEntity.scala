/*
 * Wraps the nullable codeentitehydro column as an optional text code.
 */
package fr.belrabex.daeau.station.links.hydroEntity

import anorm.{Macro, RowParser}

case class StationHydroEntity(hydroEntityCode: Option[String])

object StationHydroEntity {
  val parser: RowParser[StationHydroEntity] = Macro.parser[StationHydroEntity]("codeentitehydro")
}
