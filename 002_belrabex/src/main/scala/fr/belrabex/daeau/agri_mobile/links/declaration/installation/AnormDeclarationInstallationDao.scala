/*
 * Reads and replaces the points an exploitation declared in a survey, on a connection the caller
 * owns, so a replace commits or rolls back with the caller's transaction.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.installation

import java.sql.Connection

import anorm.SqlStringInterpolation
import javax.inject.Singleton

@Singleton
class AnormDeclarationInstallationDao extends DeclarationInstallationDao {
  override def getDeclarationInstallationsWC(idExploitation: Long, idSurvey: Long)(implicit c: Connection): Seq[DeclarationInstallation] =
    SQL"""select codeinstallation, codeetat from agri_declarations_pt_prel
          where codeexploitation = $idExploitation and enqueteid = $idSurvey order by codeinstallation""".as(DeclarationInstallation.parser.*)

  /**
   * Deletes every stored row for the pair, then inserts each point. The result counts only the
   * inserts, so an empty list clears the declaration and returns 0.
   */
  override def updateDeclarationInstallationsWC(idExploitation: Long, idSurvey: Long, points: Seq[DeclarationInstallation])(implicit c: Connection): Int = {
    SQL"delete from agri_declarations_pt_prel where codeexploitation = $idExploitation and enqueteid = $idSurvey".executeUpdate()
    points.map(p => SQL"""insert into agri_declarations_pt_prel(enqueteid, codeexploitation, codeinstallation, codeetat)
                          values ($idSurvey, $idExploitation, ${p.idInstallation}, ${p.stateCode})""".executeUpdate()).sum
  }
}
