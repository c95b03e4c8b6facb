/*
 * Holds an installation's optional total and low-water volume figures, and provides the JSON
 * format used to read and write them.
 */
package domain.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RecapVolumePointSurvey(
                                   idInstallation: Long,
                                   total: Option[Double] = None,
                                   lowWater: Option[Double] = None
                                 )


object RecapVolumePointSurvey {
  /**
   * The Jsonx macro derives reading and writing from the case class fields, so JSON keys follow
   * the field names.
   */
  implicit val breakdownSurveyFormat: Format[RecapVolumePointSurvey] = Jsonx.formatCaseClass[RecapVolumePointSurvey]
}
