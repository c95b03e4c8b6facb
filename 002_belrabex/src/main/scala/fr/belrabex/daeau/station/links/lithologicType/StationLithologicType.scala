/*
 * Wraps the nullable codetypelithologique column as an optional integer code.
 */
package fr.belrabex.daeau.station.links.lithologicType

import anorm.{Macro, RowParser}

case class StationLithologicType(lithologicTypeCode: Option[Int])

object StationLithologicType {
  val parser: RowParser[StationLithologicType] = Macro.parser[StationLithologicType]("codetypelithologique")
}
