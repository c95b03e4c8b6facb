/*
 * Loads one scenario's rule links from agri_pars_scenarios_regles on the caller's connection. It
 * holds no state and no database of its own, so the lookup joins whatever transaction the caller
 * has open.
 */
package fr.belrabex.daeau.agri_mobile.par.anorms

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.LinkScenarioRule
import fr.belrabex.daeau.agri_mobile.par.itf.LinkScenarioRulesDao
import javax.inject.{Inject, Singleton}

@Singleton
class AnormLinkScenarioRulesDao @Inject()() extends LinkScenarioRulesDao {
  override def getLinkScenarioRulesWC(idScenario: Long)(implicit c: Connection): Seq[LinkScenarioRule] =
    SQL"select idregle, actif from agri_pars_scenarios_regles where idscenario = $idScenario".as(LinkScenarioRule.parser.*)
}
