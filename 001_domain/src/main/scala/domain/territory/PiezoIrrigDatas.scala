/*
 * Groups the weekly irrigation-efficiency rows of one piezometer with optional model measures and
 * a last measure date, as JSON only; there is no row parser.
 */
package domain.territory

import fr.belrabex.daeau.iaeau.model.CalculatedMeasure
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class PiezoIrrigDatas(piezoId: Long,
                           code: String,
                           datas: Seq[IrrigData],
                           modelDatas: Option[Seq[CalculatedMeasure]] = None,
                           lastMeasureDate: Option[DateTime] = None)

object PiezoIrrigDatas {
  import fr.belrabex.utils.DateTimeFormatUtil.datetimeFormat

  implicit val format: OFormat[PiezoIrrigDatas] = Json.format[PiezoIrrigDatas]
}
