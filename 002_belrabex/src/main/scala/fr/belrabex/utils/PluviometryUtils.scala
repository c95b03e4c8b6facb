package fr.belrabex.utils

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.pluviometry.model.PluvioMeasure
import org.joda.time.DateTime

object PluviometryUtils {
  /**
   * The station's measures of one data type (1 rain, 3 ETP, 5 temperature) between two optional
   * dates, in date order, at most `limit` rows. "SUM" gives one total per day, otherwise
   * ("WEEK_AVERAGE") one mean per week, dated at the week's first measure.
   */
  def getPluvioMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                        limit: Option[Int], aggregation: Option[String])(implicit c: Connection): Seq[PluvioMeasure] = {
    val start = startDate.map(_.toDate)
    val end = endDate.map(_.toDate)
    aggregation match {
      case Some("SUM") =>
        SQL"""select codestation, typemesure, date_trunc('day', datemesure) as datemesure, sum(valeur) as valeur
              from pluviometrie_mesures
              where codestation = $stationId and typemesure = $dataType
                and datemesure >= coalesce($start, datemesure) and datemesure <= coalesce($end, datemesure)
              group by codestation, typemesure, date_trunc('day', datemesure)
              order by 3 limit $limit""".as(PluvioMeasure.parser.*)
      case _ =>
        SQL"""select codestation, typemesure, min(datemesure) as datemesure, avg(valeur) as valeur
              from pluviometrie_mesures
              where codestation = $stationId and typemesure = $dataType
                and datemesure >= coalesce($start, datemesure) and datemesure <= coalesce($end, datemesure)
              group by codestation, typemesure, date_trunc('week', datemesure)
              order by 3 limit $limit""".as(PluvioMeasure.parser.*)
    }
  }
}
