/*
 * Reads and writes PARs (agri_pars rows) with their survey links, scenarios, events and
 * per-management-unit volumes, and computes a scenario's forecast usages after its rules. Public
 * reads open a connection and writes open a transaction, while getPARWC and the WC methods run on
 * the caller's connection. Every PAR loaded passes through withLinksWC, which calls PARScenarioDao
 * and getPARVolumesBySurveysWC on that same connection. getDatasScenario uses rules, the PAR and
 * ventilations when the caller passes them, and otherwise loads them through RulesScenariosDao,
 * getPARWC and CulturesVentilationDao.
 */
package fr.belrabex.daeau.agri_mobile.par.anorms

import java.sql.Connection

import anorm.SqlParser.{get, scalar}
import anorm.{SQL, SqlStringInterpolation, ~}
import fr.belrabex.daeau.agri_mobile.par.domain.{LinkPARSurvey, PARInput, PARVolumeManagementUnit, PARWithLinks}
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{LinkScenarioRule, PARScenarioData, PARScenarioDiff, RuleScenarios}
import fr.belrabex.daeau.agri_mobile.par.itf.{PARDao, PARScenarioDao, RulesScenariosDao}
import fr.belrabex.daeau.referentials.cultures.itf.CulturesVentilationDao
import fr.belrabex.daeau.referentials.cultures.model.CultureVentilation
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormPARDao @Inject()(database: Database,
                            parScenarioDao: PARScenarioDao,
                            rulesScenariosDao: RulesScenariosDao,
                            culturesVentilationDao: CulturesVentilationDao) extends PARDao {

  /**
   * Shared select list; it must contain each of the eleven columns that PARWithLinks.parser reads
   * by name.
   */
  private val columns = "id, nom, annee, codestatut, description, reservoirs, periode, datemaj, loginmaj, organisme, declarationscompletes"

  override def getPAR(id: Long): Option[PARWithLinks] = database.withConnection { implicit c => getPARWC(id) }

  private def getPARWC(id: Long)(implicit c: Connection): Option[PARWithLinks] =
    // Uses plain SQL with a named {id} placeholder because the column list is spliced in by string
    // interpolation. singleOpt gives None when no row matches.
    SQL(s"select $columns from agri_pars where id = {id}").on("id" -> id).as(PARWithLinks.parser.singleOpt).map(withLinksWC(_))

  override def getPARs(login: String): Seq[PARWithLinks] = database.withConnection { implicit c =>
    // A PAR is kept when the login is an admin user (isadmin = '1'), which makes the exists true
    // for every row, when it has no organism, or when that login made its last update.
    SQL(s"""select $columns from agri_pars
            where exists (select 1 from utilisateurs where login = {login} and isadmin = '1')
              or organisme is null or loginmaj = {login} order by id""")
      .on("login" -> login).as(PARWithLinks.parser.*).map(withLinksWC(_))
  }

  /** Adds the surveys, the scenarios and the volumes asked per management unit. */
  private def withLinksWC(par: PARWithLinks)(implicit c: Connection): PARWithLinks = {
    // The same survey ids feed linkSurveys and the volume query, so the volumes match the links
    // returned. A null declarationscompletes counts as false, meaning every declaration is summed.
    val links = SQL"select idpar, idenquete from agri_pars_enquetes where idpar = ${par.id}".as(LinkPARSurvey.parser.*)
    par.copy(linkSurveys = Some(links), linkScenarios = Some(parScenarioDao.getScenariosByPARWC(par.id)),
      linkVolumesUGE = Some(getPARVolumesBySurveysWC(links.map(_.idSurvey), par.onlyDeclarationsCompleted.getOrElse(false))))
  }

  override def createPAR(par: PARInput, login: String): Long = database.withTransaction { implicit c =>
    // The new id is the current maximum plus one, or 1 on an empty table, computed inside the
    // insert and read back through returning id. codestatut is left unset.
    SQL"""insert into agri_pars (id, nom, annee, description, reservoirs, periode, datemaj, loginmaj, organisme, declarationscompletes)
          values ((select coalesce(max(id), 0) + 1 from agri_pars), ${par.name}, ${par.year}, ${par.description}, ${par.tanks},
            ${par.periode}, ${DateTime.now.toDate}, $login, ${par.organism}, ${par.onlyDeclarationsCompleted}) returning id"""
      .as(scalar[Long].single)
  }

  /** The survey links are replaced when the PAR carries them. */
  override def updatePAR(id: Long, par: PARWithLinks, login: String): Int = database.withTransaction { implicit c =>
    // None keeps the existing links, and Some(Seq.empty) deletes them all. The result is only the
    // agri_pars update count, which is 0 when no row has this id.
    par.linkSurveys.foreach { links =>
      SQL"delete from agri_pars_enquetes where idpar = $id".executeUpdate()
      links.foreach(l => SQL"insert into agri_pars_enquetes (idpar, idenquete) values ($id, ${l.idSurvey})".executeUpdate())
    }
    SQL"""update agri_pars set nom = ${par.name}, annee = ${par.year}, codestatut = ${par.statusCode}, description = ${par.description},
            reservoirs = ${par.tanks}, periode = ${par.periode}, datemaj = ${DateTime.now.toDate}, loginmaj = $login,
            organisme = ${par.organism}, declarationscompletes = ${par.onlyDeclarationsCompleted} where id = $id""".executeUpdate()
  }

  /** The PAR goes with its survey links, scenarios and events. */
  override def deletePAR(id: Long): Int = database.withTransaction { implicit c =>
    // Deletes child rows before the PAR. Rule links go first because the subquery needs the
    // scenarios to still exist, then scenarios, survey links and events. The result counts
    // agri_pars rows only.
    SQL"delete from agri_pars_scenarios_regles where idscenario in (select id from agri_pars_scenarios where idpar = $id)".executeUpdate()
    SQL"delete from agri_pars_scenarios where idpar = $id".executeUpdate()
    SQL"delete from agri_pars_enquetes where idpar = $id".executeUpdate()
    SQL"delete from evenements_agri_pars where idpar = $id".executeUpdate()
    SQL"delete from agri_pars where id = $id".executeUpdate()
  }

  /** A completed declaration has passed its four steps. */
  override def getPARVolumesBySurveysWC(idsSurveys: Seq[Long], onlyDeclarationsCompleted: Boolean)(implicit c: Connection): Seq[PARVolumeManagementUnit] =
    // An empty id list returns no rows and runs no query, since the list would otherwise expand to
    // an empty in-list.
    if (idsSurveys.isEmpty) Seq.empty else
      // The bound !onlyDeclarationsCompleted makes the condition true for every usage when the
      // flag is false. When the flag is true, only usages whose farm declaration on that survey
      // reached step 4 remain. Rows with anneeencours true are left out, while null counts as not
      // true. volumehorsetiage is the total minus the low-water volume, with null low water taken
      // as 0; for example, 1000 asked with 300 low-water gives 700.
      SQL"""select i.codeuge, i.codesousuge, sum(apup.volumedemandeannuel) volume, sum(apup.volumeetiage) volumeetiage,
              sum(apup.volumedemandeannuel) - coalesce(sum(apup.volumeetiage), 0) volumehorsetiage
            from agri_prel_usages_previ apup inner join aep_installations i on (apup.codeinstallation = i.codeinstallation)
            where apup.enqueteid in ($idsSurveys) and apup.anneeencours is not true
              and (${!onlyDeclarationsCompleted} or exists (select 1 from agri_declarations d where d.enqueteid = apup.enqueteid
                and d.codeexploitation = apup.idexploitation and d.derniereetape >= 4))
            group by i.codeuge, i.codesousuge order by i.codeuge, i.codesousuge""".as(PARVolumeManagementUnit.parser.*)

  /**
   * Skimming rules cap each usage's volume at their threshold, then arbitration rules take their rate (in percent) off.
   * The low-water volume follows the total in proportion; without one, the culture's ventilation gives it.
   */
  override def getDatasScenario(idScenario: Long, idPAR: Long, managementCode: Long, linkRules: Seq[LinkScenarioRule],
                                rulesSkimming: Option[Seq[RuleScenarios]], rulesArbitration: Option[Seq[RuleScenarios]],
                                par: Option[PARWithLinks], culturesVentilations: Option[Seq[CultureVentilation]])
                               (implicit c: Connection): (Seq[PARScenarioData], PARScenarioDiff) = {
    // Lazy, so the rule table is read only when a rule list was not passed, and at most once even
    // if both are missing.
    lazy val rules = rulesScenariosDao.getAll
    // Only links marked active and carrying a rule id count; a null actif drops the link.
    val idsRules = linkRules.filter(_.active.contains(true)).flatMap(_.idRule)
    // The type filter applies only to rules loaded here; a list that is passed in is filtered by
    // active id alone. Rules without a threshold add nothing.
    val thresholds = rulesSkimming.getOrElse(rules.filter(_.ruleType == "ecremage")).filter(r => idsRules.contains(r.id)).flatMap(_.threshold)
    // Same as the thresholds, for arbitration rates; a rule without a rate is skipped.
    val rates = rulesArbitration.getOrElse(rules.filter(_.ruleType == "arbitrage")).filter(r => idsRules.contains(r.id)).flatMap(_.rate)
    val ventilations = culturesVentilations.getOrElse(culturesVentilationDao.getAll)
    // Passing par avoids reloading it. A PAR not found or without survey links yields no surveys,
    // hence no data and a diff of zeros.
    val idsSurveys = par.orElse(getPARWC(idPAR)).flatMap(_.linkSurveys).getOrElse(Seq.empty).map(_.idSurvey)

    // A usage belongs to the scenario when its installation's sub-unit, or its unit if there is no
    // sub-unit, equals managementCode. Columns are read by 1-based position, so their order must
    // follow the select list.
    val datas = if (idsSurveys.isEmpty) Seq.empty else
      SQL"""select apup.idexploitation, apup.codeinstallation, apup.enqueteid, apup.idusageprevi, apup.idculture, ap.typeprelevement,
              apup.volumedemandeannuel, apup.volumeetiage
            from agri_prel_usages_previ apup inner join aep_installations i on (apup.codeinstallation = i.codeinstallation)
            left join agri_prel ap on (apup.codeinstallation = ap.codeinstallation)
            where apup.enqueteid in ($idsSurveys) and apup.anneeencours is not true
              and coalesce(i.codesousuge, i.codeuge) = $managementCode
            order by apup.idusageprevi"""
        .as((get[Long](1) ~ get[Long](2) ~ get[Long](3) ~ get[Long](4) ~ get[Option[Long]](5) ~ get[Option[Int]](6) ~
          get[Option[Double]](7) ~ get[Option[Double]](8)).*)
        .map { case idExploitation ~ idInstallation ~ idSurvey ~ idUsagePrevi ~ idCulture ~ typePrel ~ volume ~ volumeLowWater =>
          // A recorded low-water volume wins. Otherwise it is the total times the culture's
          // lowWaterRate, so 1000 with 0.3 gives 300. With no volume, culture or ventilation the
          // result is None.
          val askedLowWater = volumeLowWater.orElse(for {
            v <- volume
            ventilation <- ventilations.find(cv => idCulture.contains(cv.idCulture))
          } yield v * ventilation.lowWaterRate)
          // Every threshold caps the volume, so the smallest one wins, then each rate cuts the
          // remainder by that percent in turn. For example, 1000 with thresholds 800 and 600 and
          // rates 10 and 20 gives 600, then 540, then 432.
          val impacted = volume.map(v => rates.foldLeft(thresholds.foldLeft(v)(math.min))((acc, rate) => acc * (1 - rate / 100)))
          // Low water shrinks in the same ratio as the total: 300 × 432 / 1000 = 129.6, leaving
          // 302.4 outside low water. A zero or missing total leaves it unchanged.
          val impactedLowWater = askedLowWater.map(lw => (volume, impacted) match {
            case (Some(v), Some(i)) if v > 0 => lw * i / v
            case _ => lw
          })
          PARScenarioData(idExploitation, idInstallation, idSurvey, idUsagePrevi, typePrel, volume, askedLowWater,
            impacted, impactedLowWater, impacted.map(_ - impactedLowWater.getOrElse(0D)))
        }

    // Totals skip None values; with no usages every total and difference is 0.
    val asked = datas.flatMap(_.volumeAsked).sum
    val impacted = datas.flatMap(_.volumeImpacted).sum
    val askedLowWater = datas.flatMap(_.volumeAskedLowWater).sum
    val impactedLowWater = datas.flatMap(_.volumeImpactedLowWater).sum
    (datas, PARScenarioDiff(asked, impacted, asked - impacted, askedLowWater, impactedLowWater, askedLowWater - impactedLowWater))
  }
}
