/*
 * Declares the measure lookup by object type, object id and measure type, bound by default to the
 * Anorm class.
 */
package fr.belrabex.daeau.iaeau.dao

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.anorms.AnormGenericMeasuresDao
import fr.belrabex.daeau.iaeau.model.GenericMeasure

@ImplementedBy(classOf[AnormGenericMeasuresDao])
trait GenericMeasuresDao {
  def getMeasures(objectType: String, objectId: Long, measureType: String): Seq[GenericMeasure]
}
