/*
 * Binds rule-link loading to AnormLinkScenarioRulesDao through Guice's ImplementedBy; the lookup
 * runs on the caller's connection.
 */
package fr.belrabex.daeau.agri_mobile.par.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.par.anorms.AnormLinkScenarioRulesDao
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.LinkScenarioRule

@ImplementedBy(classOf[AnormLinkScenarioRulesDao])
trait LinkScenarioRulesDao {
  def getLinkScenarioRulesWC(idScenario: Long)(implicit c: Connection): Seq[LinkScenarioRule]
}
