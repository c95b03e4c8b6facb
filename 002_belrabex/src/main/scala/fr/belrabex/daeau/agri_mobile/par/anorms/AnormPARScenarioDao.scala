/*
 * Reads and writes PAR scenarios in agri_pars_scenarios and their rule links in
 * agri_pars_scenarios_regles. getScenario attaches the rule links through LinkScenarioRulesDao on
 * its own connection. getScenariosByPARWC runs on the caller's connection and is what AnormPARDao
 * uses to attach scenarios to a PAR. Each write opens its own transaction.
 */
package fr.belrabex.daeau.agri_mobile.par.anorms

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{PARScenario, PARScenarioInput, PARScenarioWithLinks}
import fr.belrabex.daeau.agri_mobile.par.itf.{LinkScenarioRulesDao, PARScenarioDao}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormPARScenarioDao @Inject()(database: Database, linkScenarioRulesDao: LinkScenarioRulesDao) extends PARScenarioDao {

  override def getScenario(id: Long): Option[PARScenarioWithLinks] = database.withConnection { implicit c =>
    // A missing scenario gives None without looking up any links.
    SQL"select id, idpar, nom, codestatut, codeuge, datemaj, loginmaj from agri_pars_scenarios where id = $id"
      .as(PARScenario.parser.singleOpt)
      .map(s => PARScenarioWithLinks(s.id, s.idPAR, s.name, s.statusCode, s.managementCode, s.updateDate, s.updateLogin,
        Some(linkScenarioRulesDao.getLinkScenarioRulesWC(id))))
  }

  override def getScenariosByPARWC(idPAR: Long)(implicit c: Connection): Seq[PARScenario] =
    SQL"select id, idpar, nom, codestatut, codeuge, datemaj, loginmaj from agri_pars_scenarios where idpar = $idPAR order by id"
      .as(PARScenario.parser.*)

  override def createScenarioMultiple(scenarios: Seq[PARScenarioInput], login: String): Seq[Long] = database.withTransaction { implicit c =>
    // Inserts run in order inside one transaction, each taking the current maximum id plus one, so
    // ids come back in input order. One failure rolls them all back.
    scenarios.map(s =>
      SQL"""insert into agri_pars_scenarios (id, idpar, nom, codestatut, codeuge, datemaj, loginmaj)
            values ((select coalesce(max(id), 0) + 1 from agri_pars_scenarios), ${s.idPAR}, ${s.name}, ${s.statusCode},
              ${s.managementCode}, ${DateTime.now.toDate}, $login) returning id""".as(scalar[Long].single))
  }

  /** The rule links are replaced when the scenario carries them. */
  override def updateScenario(id: Long, scenario: PARScenarioWithLinks, login: String): Int = database.withTransaction { implicit c =>
    // None keeps the rule links, while a list, even an empty one, replaces them all. The result is
    // the scenario row count only.
    scenario.linkRules.foreach { links =>
      SQL"delete from agri_pars_scenarios_regles where idscenario = $id".executeUpdate()
      links.foreach(l => SQL"insert into agri_pars_scenarios_regles (idscenario, idregle, actif) values ($id, ${l.idRule}, ${l.active})".executeUpdate())
    }
    SQL"""update agri_pars_scenarios set nom = ${scenario.name}, codestatut = ${scenario.statusCode}, codeuge = ${scenario.managementCode},
            datemaj = ${DateTime.now.toDate}, loginmaj = $login where id = $id""".executeUpdate()
  }

  override def deleteScenario(id: Long, login: String): Int = database.withTransaction { implicit c =>
    // Links go before the scenario row, and only the scenario count is returned, 0 when none
    // matched.
    SQL"delete from agri_pars_scenarios_regles where idscenario = $id".executeUpdate()
    SQL"delete from agri_pars_scenarios where id = $id".executeUpdate()
  }
}
