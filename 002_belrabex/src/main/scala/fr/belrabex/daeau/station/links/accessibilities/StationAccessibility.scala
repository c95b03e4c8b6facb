/*
 * Maps an accessibility link row, an access code and a description, both of which may be null.
 */
package fr.belrabex.daeau.station.links.accessibilities

import anorm.{Macro, RowParser}

case class StationAccessibility(accessCode: Option[Int],
                                description: Option[String])

object StationAccessibility {
  val parser: RowParser[StationAccessibility] = Macro.parser[StationAccessibility]("codeacces", "description")
}
