/*
 * Declares the installation lookup by code, run on the connection the caller passes in, bound by
 * default to the Anorm class.
 */
package fr.belrabex.daeau.installation.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.installation.anorms.AnormInstallationDao
import fr.belrabex.daeau.installation.model.Installation

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  def getWC(id: Long)(implicit c: Connection): Option[Installation]
}
