/*
 * Contract for a login's stations of one type, defaulting through Guice to AnormUserStationDao.
 */
package fr.belrabex.daeau.user.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.user.anorms.AnormUserStationDao
import fr.belrabex.daeau.user.model.UserStation

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  def get(login: String, stationType: String): Seq[UserStation]
}
