/*
 * Declares the station model lookup, which Guice binds to AnormIAEauModelDao unless an explicit
 * binding overrides it.
 */
package fr.belrabex.daeau.iaeau.dao

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.anorms.AnormIAEauModelDao
import fr.belrabex.daeau.iaeau.model.IAEauModel

@ImplementedBy(classOf[AnormIAEauModelDao])
trait IAEauModelDao {
  def getModels(stationId: Int, stationType: String): Seq[IAEauModel]
}
