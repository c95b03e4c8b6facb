/*
 * Defines the read of declared material changes on a connection the caller supplies.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.installation.updatedMaterial

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormUpdatedMaterialDao])
trait UpdatedMaterialDao {
  def getUpdatedMaterialsWC(idSurvey: Long, idExploitation: Long, idSamplingPoint: Long)(implicit c: Connection): Seq[UpdatedMaterial]
}
