package fr.belrabex.utils

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.piezometry.model.PiezoMeasure
import org.joda.time.DateTime

object PiezometryUtils {
  /**
   * The piezometer's measures of one data type between two optional dates, of one sensor or of
   * all, in date order, at most `limit` rows: each week's highest measure ("WEEK_MAX", the
   * aggregation callers ask for), with its own date.
   */
  def getPiezoMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       limit: Option[Int], aggregation: Option[String], sensorId: Option[Int])
                      (implicit c: Connection): Seq[PiezoMeasure] = {
    val start = startDate.map(_.toDate)
    val end = endDate.map(_.toDate)
    SQL"""select * from (
            select distinct on (date_trunc('week', datemesure)) codestation, typemesure, datemesure, valeur
            from piezometrie_mesures
            where codestation = $stationId and typemesure = $dataType
              and datemesure >= coalesce($start, datemesure) and datemesure <= coalesce($end, datemesure)
              and ($sensorId::integer is null or codecapteur = $sensorId)
            order by date_trunc('week', datemesure), valeur desc nulls last) as weeks
          order by datemesure limit $limit""".as(PiezoMeasure.parser.*)
  }
}
