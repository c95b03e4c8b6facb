package domain.territory

import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * One week of an irrigation-efficiency series. stationType is 1 (piezometry), 2 (hydrometry),
 * 4 (pluviometry) or None for the agronomy series; label is the displayed value, "-" when there is
 * none.
 */
case class IrrigData(week: Int,
                     stationType: Option[Int],
                     stationId: Option[Long],
                     dataType: Int,
                     value: Option[Double],
                     label: Option[String] = None,
                     dateUsed: Option[DateTime] = None,
                     isPredict: Option[Boolean] = None,
                     trendColor: Option[String] = None,
                     trendLabel: Option[String] = None,
                     thresholdName: Option[String] = None,
                     color: Option[String] = None,
                     tooltip: Option[String] = None)

object IrrigData {
  import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat

  implicit val format: OFormat[IrrigData] = Json.format[IrrigData]
}
