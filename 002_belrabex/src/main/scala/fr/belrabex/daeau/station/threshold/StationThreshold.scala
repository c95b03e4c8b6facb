package fr.belrabex.daeau.station.threshold

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A threshold of a station, identified by the station's code. monthlyValues (January first), when
 * set, replace value month by month; color is an index of ThresholdIndicatorResult's classes.
 */
case class StationThreshold(code: Option[String],
                            name: Option[String],
                            value: Double,
                            color: Option[Double],
                            monthlyValues: Option[List[Double]])

object StationThreshold {
  val parser: RowParser[StationThreshold] =
    get[Option[String]]("code") ~ get[Option[String]]("nom") ~ get[Double]("valeur") ~ get[Option[Double]]("couleur") ~
      get[Option[List[Double]]]("valeursmensuelles") map {
      case code ~ name ~ value ~ color ~ monthlyValues => StationThreshold(code, name, value, color, monthlyValues)
    }
}
