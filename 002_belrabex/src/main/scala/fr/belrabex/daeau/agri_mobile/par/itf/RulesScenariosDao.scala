/*
 * Declares create, read, update and delete access to scenario rules, which Guice binds to
 * AnormRulesScenariosDao. The writes take the acting login, and creation returns a Long.
 */
package fr.belrabex.daeau.agri_mobile.par.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.par.anorms.AnormRulesScenariosDao
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{RuleScenarios, RuleScenariosInput}

@ImplementedBy(classOf[AnormRulesScenariosDao])
trait RulesScenariosDao {

  def getAll: Seq[RuleScenarios]

  def createRuleScenarios(rule: RuleScenariosInput, login: String): Long

  def updateRuleScenarios(id: Long, rule: RuleScenarios, login: String): Int

  def deleteRuleScenarios(id: Long, login: String): Int
}
