/*
 * Lists, creates, updates and deletes scenario rules in agri_pars_regles. getAll is what
 * AnormPARDao.getDatasScenario falls back to when no rule list is passed, and there ruleType
 * decides whether a rule's threshold or its rate is used. Each method opens its own connection or
 * transaction.
 */
package fr.belrabex.daeau.agri_mobile.par.anorms

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{RuleScenarios, RuleScenariosInput}
import fr.belrabex.daeau.agri_mobile.par.itf.RulesScenariosDao
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormRulesScenariosDao @Inject()(database: Database) extends RulesScenariosDao {

  override def getAll: Seq[RuleScenarios] = database.withConnection { implicit c =>
    SQL"select id, nom, typeregle, seuil, taux, datemaj, loginmaj from agri_pars_regles order by id".as(RuleScenarios.parser.*)
  }

  override def createRuleScenarios(rule: RuleScenariosInput, login: String): Long = database.withTransaction { implicit c =>
    // The new id is the maximum plus one, 1 on an empty table, and is read back through returning
    // id.
    SQL"""insert into agri_pars_regles (id, nom, typeregle, seuil, taux, datemaj, loginmaj)
          values ((select coalesce(max(id), 0) + 1 from agri_pars_regles), ${rule.name}, ${rule.ruleType}, ${rule.threshold},
            ${rule.rate}, ${DateTime.now.toDate}, $login) returning id""".as(scalar[Long].single)
  }

  override def updateRuleScenarios(id: Long, rule: RuleScenarios, login: String): Int = database.withConnection { implicit c =>
    SQL"""update agri_pars_regles set nom = ${rule.name}, typeregle = ${rule.ruleType}, seuil = ${rule.threshold}, taux = ${rule.rate},
            datemaj = ${DateTime.now.toDate}, loginmaj = $login where id = $id""".executeUpdate()
  }

  /** The rule's links to scenarios go with it. */
  override def deleteRuleScenarios(id: Long, login: String): Int = database.withTransaction { implicit c =>
    // Scenario links go first so none refers to the removed rule. The result counts rule rows
    // only.
    SQL"delete from agri_pars_scenarios_regles where idregle = $id".executeUpdate()
    SQL"delete from agri_pars_regles where id = $id".executeUpdate()
  }
}
