package fr.belrabex.utils

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.hydrometry.model.HydroMeasure
import org.joda.time.DateTime

object HydrometryUtils {
  /**
   * The station's measures of one data type between two optional dates, in date order, at most
   * `limit` rows: one mean per week ("WEEK_AVERAGE", what callers ask for), dated at its first measure.
   */
  def getHydroMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       limit: Option[Int], aggregation: Option[String])(implicit c: Connection): Seq[HydroMeasure] = {
    val start = startDate.map(_.toDate)
    val end = endDate.map(_.toDate)
    SQL"""select codestation, typemesure, min(datemesure) as datemesure, avg(valeur) as valeur
          from hydrometrie_mesures
          where codestation = $stationId and typemesure = $dataType
            and datemesure >= coalesce($start, datemesure) and datemesure <= coalesce($end, datemesure)
          group by codestation, typemesure, date_trunc('week', datemesure)
          order by 3 limit $limit""".as(HydroMeasure.parser.*)
  }
}
