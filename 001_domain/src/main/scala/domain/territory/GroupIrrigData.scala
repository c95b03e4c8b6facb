/*
 * Bundles fourteen named series for a group, each a sequence of IrrigData except piezos, which
 * holds PiezoIrrigDatas, and gives the record a JSON format.
 */
package domain.territory

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class GroupIrrigData(
  tempDatas: Seq[IrrigData],
  etpDatas: Seq[IrrigData],
  hydrosDatas: Seq[IrrigData],
  rainDatas: Seq[IrrigData],
  piezos: Seq[PiezoIrrigDatas],
  waterRequirement: Seq[IrrigData],
  irrigation: Seq[IrrigData],
  ETR: Seq[IrrigData],
  waterRequirementCumulative: Seq[IrrigData],
  accumulatedPrecipitation: Seq[IrrigData],
  accumulatedIrrigation: Seq[IrrigData],
  percentNeedCoveredByIrrigation: Seq[IrrigData],
  allowedVolume: Seq[IrrigData],
  chronotension: Seq[IrrigData])

object GroupIrrigData {
  /**
   * Format supplies both reading and writing, so this one implicit serves in both directions, with
   * field names as JSON keys.
   */
  implicit val write: Format[GroupIrrigData] = Jsonx.formatCaseClass[GroupIrrigData]
}
