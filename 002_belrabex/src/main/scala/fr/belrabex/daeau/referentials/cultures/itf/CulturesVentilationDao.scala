/*
 * Declares the read of all culture ventilations. Guice defaults to AnormCulturesVentilationDao.
 */
package fr.belrabex.daeau.referentials.cultures.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.cultures.anorms.AnormCulturesVentilationDao
import fr.belrabex.daeau.referentials.cultures.model.CultureVentilation

@ImplementedBy(classOf[AnormCulturesVentilationDao])
trait CulturesVentilationDao {
  def getAll: Seq[CultureVentilation]
}
