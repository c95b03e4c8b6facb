package fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormInstallationUsageProvisionalDao])
trait InstallationUsageProvisionalDao {
  /**
   * The need of the usage in the management unit (f_calculebesoin); None when it has no culture
   * or the culture has no unit need.
   */
  def getCalculatedVolume(usage: InstallationUsageProvisional, uge: Long): Option[Double]
}
