/*
 * One contributor link: an optional code, internal reference and Joda start and end dates.
 */
package fr.belrabex.daeau.station.links.contributor

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationContributor(contributorCode: Option[Int],
                              internalReference: Option[String],
                              startDate: Option[DateTime],
                              endDate: Option[DateTime])

object StationContributor {
  /**
   * Column names pair with fields by position, so reordering either list swaps the values.
   */
  val parser: RowParser[StationContributor] = Macro.parser[StationContributor]("codeintervenant", "referenceinterne", "datedebut", "datefin")
}
