/*
 * Declares the lookup of irrigation modes, either by id or all of them, which Guice binds to the
 * Anorm implementation AnormTypeIrrigationDao.
 */
package fr.belrabex.daeau.agri_mobile.referencial.irrigations.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.anorms.AnormTypeIrrigationDao
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation

@ImplementedBy(classOf[AnormTypeIrrigationDao])
trait TypeIrrigationDao {
  def get(id: Int): Option[TypeIrrigation]

  def getAll(): Seq[TypeIrrigation]
}
