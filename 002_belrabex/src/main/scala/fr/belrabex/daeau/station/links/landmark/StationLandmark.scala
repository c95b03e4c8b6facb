/*
 * One landmark of a station with an optional height, comment and Joda start and end dates. The
 * parser maps hauteur, datedebut, datefin and commentaire to them in order.
 */
package fr.belrabex.daeau.station.links.landmark

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class StationLandmark(height: Option[Double],
                           startDate: Option[DateTime],
                           endDate: Option[DateTime],
                           comment: Option[String])

object StationLandmark {
  val parser: RowParser[StationLandmark] = Macro.parser[StationLandmark]("hauteur", "datedebut", "datefin", "commentaire")
}
