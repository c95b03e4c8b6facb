package fr.belrabex.utils

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.hydrometry.model.HydroMeasure
import org.joda.time.DateTime

object HydrometryUtils {
  /**
   * The station's measures of one data type between two optional dates, in date order, at most
   * `limit` rows. "WEEK_AVERAGE" gives one row per week, dated at the week's first measure.
   */
  def getHydroMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       limit: Option[Int], aggregation: Option[String])(implicit c: Connection): Seq[HydroMeasure] = {
    val start = startDate.map(_.toDate)
    val end = endDate.map(_.toDate)
    aggregation match {
      case Some("WEEK_AVERAGE") =>
        SQL"""select codestation, typemesure, min(datemesure) as datemesure, avg(valeur) as valeur
              from hydrometrie_mesures
              where codestation = $stationId and typemesure = $dataType
                and datemesure >= coalesce($start, datemesure) and datemesure <= coalesce($end, datemesure)
              group by codestation, typemesure, date_trunc('week', datemesure)
              order by 3 limit $limit""".as(HydroMeasure.parser.*)
      case _ =>
        SQL"""select codestation, typemesure, datemesure, valeur
              from hydrometrie_mesures
              where codestation = $stationId and typemesure = $dataType
                and datemesure >= coalesce($start, datemesure) and datemesure <= coalesce($end, datemesure)
              order by datemesure limit $limit""".as(HydroMeasure.parser.*)
    }
  }
}
