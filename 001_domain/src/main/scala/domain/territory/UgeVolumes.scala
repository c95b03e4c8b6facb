/*
 * Groups four VolumeManagementUnit values (asked, attributed, authorized, consumed) and provides
 * their Play JSON Format.
 */
package domain.territory

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class UgeVolumes(askedVolumes: VolumeManagementUnit,
                      attributedVolumes: VolumeManagementUnit,
                      authorizedVolumes: VolumeManagementUnit,
                      consumedVolumes: VolumeManagementUnit)

object UgeVolumes {
  import VolumeManagementUnit._

  /**
   * Despite its name, this Format both reads and writes, and needs an implicit Format for
   * VolumeManagementUnit for each field.
   */
  implicit val write: Format[UgeVolumes] = Jsonx.formatCaseClass[UgeVolumes]
}
