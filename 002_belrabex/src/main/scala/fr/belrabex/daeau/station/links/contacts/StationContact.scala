/*
 * One contact link with optional Joda start and end dates. The parser fills the fields from
 * codecontact, datedebut and datefin by position.
 */
package fr.belrabex.daeau.station.links.contacts

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationContact(contactCode: Option[Int],
                          startDate: Option[DateTime],
                          endDate: Option[DateTime])

object StationContact {
  val parser: RowParser[StationContact] = Macro.parser[StationContact]("codecontact", "datedebut", "datefin")
}
