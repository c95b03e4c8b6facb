/*
 * Defines the row parser and JSON format for the per-unit totals of getPARVolumesBySurveysWC.
 * Columns bind to fields by position, and volumeAskedNotLowWater is the asked volume minus the
 * low-water volume, with a null low-water value counted as zero.
 */
package fr.belrabex.daeau.agri_mobile.par.domain

import anorm.{Macro, RowParser}
import play.api.libs.json.{Json, OFormat}

/**
 * The volumes asked on a management unit and sub-unit by the surveys of a PAR.
 */
case class PARVolumeManagementUnit(managementCode: Option[Long],
                                   subManagementCode: Option[Long],
                                   volume: Option[Double],
                                   volumeAskedLowWater: Option[Double],
                                   volumeAskedNotLowWater: Option[Double])

object PARVolumeManagementUnit {
  implicit val format: OFormat[PARVolumeManagementUnit] = Json.format[PARVolumeManagementUnit]

  val parser: RowParser[PARVolumeManagementUnit] =
    Macro.parser[PARVolumeManagementUnit]("codeuge", "codesousuge", "volume", "volumeetiage", "volumehorsetiage")
}
