/*
 * Wraps the nullable codemasseeau column as an optional text code.
 */
package fr.belrabex.daeau.station.links.watermass

import anorm.{Macro, RowParser}

case class StationWatermass(watermassCode: Option[String])

object StationWatermass {
  val parser: RowParser[StationWatermass] = Macro.parser[StationWatermass]("codemasseeau")
}
