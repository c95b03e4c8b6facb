/*
 * Declares the lookup of map situations by station type, bound by default to the Anorm class.
 */
package fr.belrabex.daeau.piezometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.piezometry.anorms.AnormMapSituationDao
import fr.belrabex.daeau.piezometry.model.PiezometryMapSituation

@ImplementedBy(classOf[AnormMapSituationDao])
trait MapSituationDao {
  def getAll(stationType: String): Seq[PiezometryMapSituation]
}
