/*
 * Holds a forecast usage as optional fields, with a Play JSON format. getCalculatedVolume passes
 * eight of these fields, from idCulture through requestedYear, to f_calculebesoin; the ids and
 * requestedYearVolume are not used there.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage

import play.api.libs.json.{Json, OFormat}

/**
 * A forecast usage of a sampling point (agri_prel_usages_previ): what its need is computed from.
 */
case class InstallationUsageProvisional(idProvisionalUsage: Option[Long],
                                        idInstallation: Option[Long],
                                        idUsage: Option[Int],
                                        idCulture: Option[Int],
                                        area: Option[Double],
                                        irrigationMode: Option[Int],
                                        soilType: Option[Int],
                                        soilDepth: Option[Int],
                                        nbRotation: Option[Int],
                                        requestType: Option[Int],
                                        requestedYear: Option[Int],
                                        requestedYearVolume: Option[Double])

object InstallationUsageProvisional {
  /**
   * The macro reads a missing or null field as None and leaves None fields out when writing.
   */
  implicit val format: OFormat[InstallationUsageProvisional] = Json.format[InstallationUsageProvisional]
}
