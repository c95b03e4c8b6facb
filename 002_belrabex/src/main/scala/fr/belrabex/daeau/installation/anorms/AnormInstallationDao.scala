/*
 * Loads one installation by its code on the caller's connection. singleOpt gives None when no row
 * matches, and it raises an error if more than one row comes back.
 */
package fr.belrabex.daeau.installation.anorms

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.installation.itf.InstallationDao
import fr.belrabex.daeau.installation.model.Installation
import javax.inject.Singleton

@Singleton
class AnormInstallationDao extends InstallationDao {
  override def getWC(id: Long)(implicit c: Connection): Option[Installation] =
    SQL"select codeinstallation, identifiant, nom, codeuge, codesousuge from aep_installations where codeinstallation = $id"
      .as(Installation.parser.singleOpt)
}
