package fr.belrabex.daeau.administration.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.administration.anorms.AnormSieauParametersDao
import fr.belrabex.daeau.administration.model.SieauParameter

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def get(parameter: String, module: String): Option[SieauParameter]

  /**
   * The value of a parameter of the "SIEAU" module.
   */
  def getString(parameter: String): Option[String]
}
