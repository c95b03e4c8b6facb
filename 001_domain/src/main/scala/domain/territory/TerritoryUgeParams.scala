/*
 * Holds the TerritoryUge parameters and their JSON format.
 */
package domain.territory

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.OFormat

/**
 *
 * @param scenarioYear Año del escenario
 */
case class TerritoryUgeParams(
    volumesShow:  String
  , stepTime:     Option[Int]
  , scenarioYear: Option[Int]
)
object TerritoryUgeParams {
  /**
   * The derived OFormat both reads and writes JSON, despite the name writer.
   */
  implicit val writer: OFormat[TerritoryUgeParams] = Jsonx.formatCaseClass[TerritoryUgeParams]
}
