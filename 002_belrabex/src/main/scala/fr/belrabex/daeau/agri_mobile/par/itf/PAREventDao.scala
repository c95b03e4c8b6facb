/*
 * Declares data access to PAR events, which Guice binds to AnormPAREventDao. The WC variants write
 * through the caller's implicit Connection, while getAll, getByPAR and insertMultiple take none.
 */
package fr.belrabex.daeau.agri_mobile.par.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.par.anorms.AnormPAREventDao
import fr.belrabex.daeau.agri_mobile.par.domain.PAREvent

@ImplementedBy(classOf[AnormPAREventDao])
trait PAREventDao {

  def getAll(): Seq[PAREvent]

  def getByPAR(idPAR: Long): Seq[PAREvent]

  def insertWC(event: PAREvent, user: String)(implicit c: Connection): Int

  def insertMultiple(events: Seq[PAREvent], user: String): Int

  def insertMultipleWC(events: Seq[PAREvent], user: String)(implicit c: Connection): Int
}
