/*
 * Contract for a login's habilitations; Guice falls back to AnormUserHabilitationDao when no
 * explicit binding exists.
 */
package fr.belrabex.daeau.user.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.user.anorms.AnormUserHabilitationDao
import fr.belrabex.daeau.user.model.UserHabilitation

@ImplementedBy(classOf[AnormUserHabilitationDao])
trait UserHabilitationDao {
  def getAll(login: String): Seq[UserHabilitation]
}
