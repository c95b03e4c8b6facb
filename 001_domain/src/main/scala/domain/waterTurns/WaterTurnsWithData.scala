/*
 * Joins a water turn's seven days with the pump, material, point and volume data around it, read
 * from a positional row and converted to and from JSON.
 */
package domain.waterTurns

import play.api.libs.json._

/**
 * Field order is the column order of both water turn queries, read by position: the new turns
 * query returns unnamed columns. Fields 15 to 28 are the agri_tour_eau columns (see WaterTurns).
 */
case class WaterTurnsWithData(codification: Option[String],
                              name: Option[String],
                              pumpType: Option[String],
                              maxFlow: Option[Double],
                              inUseFlow: Option[Double],
                              materielCode: Option[String],
                              serialNumber: Option[String],
                              nature: Option[String],
                              mobility: Option[String],
                              pointIdentifier: Option[String],
                              samplingType: Option[Int],
                              samplingTypeLabel: Option[String],
                              droughtSector: Option[String],
                              aquifer: Option[String],
                              id: Option[Long],
                              idExploitation: Option[Long],
                              idInstallation: Option[Long],
                              idMat: Option[Long],
                              day1: Option[String],
                              day2: Option[String],
                              day3: Option[String],
                              day4: Option[String],
                              day5: Option[String],
                              day6: Option[String],
                              day7: Option[String],
                              comment: Option[String],
                              idSlot: Option[Long],
                              year: Option[Int],
                              capacity: Option[Double],
                              allocatedVolume: Option[Double],
                              authorizedVolume: Option[Double],
                              surface: Option[Double])

object WaterTurnsWithData {
  import anorm.{Macro, RowParser}
  import ai.x.play.json.Encoders._
  import ai.x.play.json.Jsonx

  /**
   * Macro.indexedParser reads field n from column n, 1 to 32. Inserting, dropping or reordering a
   * field shifts every later column. The row then fails on a type mismatch, or silently takes
   * wrong values where the types happen to match.
   */
  implicit val parser: RowParser[WaterTurnsWithData] = Macro.indexedParser[WaterTurnsWithData]
  /**
   * Jsonx.formatCaseClass, with the Encoders import, derives the format over all 32 fields and
   * uses their names as JSON keys. Renaming a field changes its key but not the parser, which
   * ignores names; reordering does the reverse.
   */
  implicit val format: Format[WaterTurnsWithData] = Jsonx.formatCaseClass[WaterTurnsWithData]
}
