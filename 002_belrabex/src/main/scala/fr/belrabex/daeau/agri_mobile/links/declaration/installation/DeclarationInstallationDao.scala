package fr.belrabex.daeau.agri_mobile.links.declaration.installation

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormDeclarationInstallationDao])
trait DeclarationInstallationDao {
  def getDeclarationInstallationsWC(idExploitation: Long, idSurvey: Long)(implicit c: Connection): Seq[DeclarationInstallation]

  /**
   * Replaces the declared points of the exploitation in the survey; returns the number written.
   */
  def updateDeclarationInstallationsWC(idExploitation: Long, idSurvey: Long, points: Seq[DeclarationInstallation])(implicit c: Connection): Int
}
