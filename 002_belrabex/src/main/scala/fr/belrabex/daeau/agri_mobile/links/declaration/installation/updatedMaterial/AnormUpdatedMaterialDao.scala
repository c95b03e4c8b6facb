/*
 * Lists the material changes declared on one point of an exploitation's survey, on the caller's
 * connection.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.installation.updatedMaterial

import java.sql.Connection

import anorm.SqlStringInterpolation
import javax.inject.Singleton

@Singleton
class AnormUpdatedMaterialDao extends UpdatedMaterialDao {
  // In the order they were declared.
  override def getUpdatedMaterialsWC(idSurvey: Long, idExploitation: Long, idSamplingPoint: Long)(implicit c: Connection): Seq[UpdatedMaterial] =
    // The parser reads all three columns as optional, so rows with nulls still map.
    SQL"""select idmateriel, idmaterielrattachement, mode from agri_declarations_mat_maj
          where enqueteid = $idSurvey and codeexploitation = $idExploitation and codeinstallation = $idSamplingPoint
          order by id""".as(UpdatedMaterial.parser.*)
}
