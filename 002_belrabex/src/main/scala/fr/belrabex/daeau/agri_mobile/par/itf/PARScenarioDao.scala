/*
 * Declares scenario access for a PAR, which Guice binds to AnormPARScenarioDao. It covers reading
 * one scenario with its links, listing a PAR's scenarios on the caller's Connection, creating
 * several scenarios at once, and updating or deleting one scenario under a login.
 */
package fr.belrabex.daeau.agri_mobile.par.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.par.anorms.AnormPARScenarioDao
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{PARScenario, PARScenarioInput, PARScenarioWithLinks}

@ImplementedBy(classOf[AnormPARScenarioDao])
trait PARScenarioDao {

  def getScenario(id: Long): Option[PARScenarioWithLinks]

  def getScenariosByPARWC(idPAR: Long)(implicit c: Connection): Seq[PARScenario]

  /** Gives the new ids, in the order of the scenarios. */
  def createScenarioMultiple(scenarios: Seq[PARScenarioInput], login: String): Seq[Long]

  def updateScenario(id: Long, scenario: PARScenarioWithLinks, login: String): Int

  def deleteScenario(id: Long, login: String): Int
}
