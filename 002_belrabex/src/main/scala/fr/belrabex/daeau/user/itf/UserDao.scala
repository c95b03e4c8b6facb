/*
 * Lookup contract for users; Guice injects AnormUserDao unless another binding is given.
 */
package fr.belrabex.daeau.user.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.user.anorms.AnormUserDao
import fr.belrabex.daeau.user.model.User

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  def get(login: String): Option[User]
}
