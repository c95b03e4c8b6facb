/*
 * Computes the attributed water volumes of a PAR from its scenarios, and either stores them as
 * allocations or returns them as totals and statistics. Each method loads the PAR or PARs, the
 * scenario rules split into the "ecremage" and "arbitrage" types, and the culture ventilations. It
 * then passes them to parDao.getDatasScenario for each scenario and uses only the first element of
 * the result. Database work runs inside database.withTransaction, and the implicit connection
 * reaches the injected *WC methods, so their reads and writes share that transaction.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._

import fr.belrabex.daeau.agri_mobile.par.domain.{PAREvent, PARWithLinks}
import fr.belrabex.daeau.agri_mobile.par.domain.scenario._
import fr.belrabex.daeau.agri_mobile.par.itf._
import fr.belrabex.daeau.referentials.cultures.itf.CulturesVentilationDao
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsAUPDao
import fr.belrabex.utils.MathUtil
import org.joda.time.DateTime
import play.api.db.Database

/**
 * The database is the implicit constructor parameter, so it can be found implicitly wherever this
 * class needs it.
 */
class PARDataDao @Inject() (
  implicit database : Database,
  culturesVentilationDao : CulturesVentilationDao,
  managementUnitsAUPDao: ManagementUnitsAUPDao,
  parDao: PARDao,
  linkScenarioRulesDao : LinkScenarioRulesDao,
  parSurveyDao : PARSurveyDao,
  rulesScenariosDao : RulesScenariosDao,
  declarationVolumesDao : fr.belrabex.daeau.agri_mobile.links.declaration.volume.DeclarationVolumesDao,
  parScenarioDao : PARScenarioDao,
  parEventDao : PAREventDao
) {

  /**
   * Returns only the row count of the final bulk insert, or 0 when the PAR has no surveys; rows
   * written per scenario by insertVolumesWC are not counted. The PAR must exist, or Option.get
   * throws before the transaction opens.
   */
  def validatePAR(idPAR : Long, attributionDate : DateTime, changeStatus : Boolean, login : String) : Int = {
    val par = parDao.getPAR(idPAR).get
    val rulesScenarios = rulesScenariosDao.getAll
    val culturesVentilations = culturesVentilationDao.getAll
    // Rules are matched by their exact ruleType literal, and rules of any other type reach no
    // scenario computation.
    val rulesSkimming = rulesScenarios.filter(_.ruleType == "ecremage")
    val rulesArbitration = rulesScenarios.filter(_.ruleType == "arbitrage")

    // A PAR with linkSurveys = None is handled as having no surveys.
    val idsSurveys = par.linkSurveys.getOrElse(Seq.empty).map(_.idSurvey)

    database.withTransaction{ implicit c =>
      // A PAR without surveys has no volumes to replace, and "in ()" is not valid SQL.
      if (idsSurveys.nonEmpty) SQL"DELETE from agri_prel_volumes WHERE idenquete in ($idsSurveys)".executeUpdate()
      // Status code 3 is the value calculStatsPARs tests for when it reads allocated volumes back
      // from agri_prel_volumes instead of recomputing them.
      if (changeStatus) {
        SQL"UPDATE agri_pars SET codestatut = 3 WHERE id = $idPAR".executeUpdate()
        parEventDao.insertWC(PAREvent(idPAR, None, None, Some("Modification du statut du PAR (Validation Gestionnaire)"), Some("u"),
          None, None, None, None, None, None), login)
      }

      // Only scenarios with statusCode 1 are written; a missing status becomes -1 and is skipped.
      // The idUsagePrevi of every written row is collected so the bulk insert below does not
      // insert it a second time.
      val idsUsagesPreviInserted = par.linkScenarios.getOrElse(Seq.empty).filter(_.statusCode.getOrElse(-1) == 1).flatMap{sc =>
        val linkRulesScenario = linkScenarioRulesDao.getLinkScenarioRulesWC(sc.id)
        val datasScenario = parDao.getDatasScenario(sc.id, sc.idPAR, sc.managementCode, linkRulesScenario, Some(rulesSkimming),
          Some(rulesArbitration), Some(par), Some(culturesVentilations))

        val scenarioRuleData = datasScenario._1

        scenarioRuleData.map{d =>
          // One volumes record per scenario row holds its asked and impacted volumes, in total and
          // in low water, along with the login, the attribution date and its idUsagePrevi.
          declarationVolumesDao.insertVolumesWC(fr.belrabex.daeau.agri_mobile.links.declaration.volume.DeclarationVolumes(
              Some(d.idExploitation), Some(d.idInstallation), Some(par.year), Some(d.idSurvey),
              d.volumeAsked, d.volumeImpacted, None, Some(login),
              Some(attributionDate), None, None, None, None, None, d.volumeAskedLowWater,
              d.volumeImpactedLowWater, None, Some(d.idUsagePrevi)))
          d.idUsagePrevi
        }
      }

      parEventDao.insertWC(PAREvent(idPAR, None, None, Some("Validation des volumes demandés en attribués"), Some("u"),
        None, None, None, None, None, None), login)

      // The exclusion clause is built by joining the collected ids, for example ids 5 and 7 give
      // "and apup.idusageprevi not in (5,7)". An empty list adds no clause, because "not in ()"
      // would not be valid SQL.
      val paramsSQL = if(idsUsagesPreviInserted.isEmpty) "" else "and apup.idusageprevi not in (" + idsUsagesPreviInserted.mkString(",") + ")"

      // Each remaining forecast usage of the PAR's surveys whose anneeencours is not true is
      // copied with its asked annual and low-water volumes reused as the attributed volumes.
      if (idsSurveys.isEmpty) 0 else SQL("insert into agri_prel_volumes (idexploitation, codeinstallation, anneedemande, idenquete, volumedemande" +
        ", volumedemandeetiage, volumeattribue, volumeattribueetiage, loginattribution, dateattribution, idusageprevi) " +
        "select apup.idexploitation, apup.codeinstallation, apup.anneedemande, apup.enqueteid, apup.volumedemandeannuel" +
        ", apup.volumeetiage, apup.volumedemandeannuel, apup.volumeetiage, {login}, {attributionDate}, apup.idusageprevi " +
        "from agri_prel_usages_previ apup " +
        "where apup.enqueteid in ({idsSurveys}) " +
        "and apup.anneeencours is not true " + paramsSQL)
        .on('login -> login, 'attributionDate -> attributionDate.toDate, 'idsSurveys -> idsSurveys)
        .executeUpdate()
    }
  }

  /**
   * Read-only counterpart of validatePAR that returns one PARScenarioVolumes per linked scenario
   * whatever its status, with nothing written. The PAR must exist.
   */
  def calculVolumesPAR(idPAR : Long) : Seq[PARScenarioVolumes] = {
    val par = parDao.getPAR(idPAR).get
    val rulesScenarios = rulesScenariosDao.getAll
    val culturesVentilations = culturesVentilationDao.getAll
    val rulesSkimming = rulesScenarios.filter(_.ruleType == "ecremage")
    val rulesArbitration = rulesScenarios.filter(_.ruleType == "arbitrage")

    database.withTransaction { implicit c =>
      par.linkScenarios.getOrElse(Seq.empty).flatMap { sc =>
        val linkRulesScenario = linkScenarioRulesDao.getLinkScenarioRulesWC(sc.id)
        val datasScenario = parDao.getDatasScenario(sc.id, sc.idPAR, sc.managementCode, linkRulesScenario,
          Some(rulesSkimming), Some(rulesArbitration), Some(par), Some(culturesVentilations))

        val scenarioRuleData = datasScenario._1

        // Each volume counts as 0 when it is missing or negative, and otherwise is passed through
        // MathUtil.roundAt(0, _) before summing, so values Some(-3) and None both add 0.
        val attributedTotal = scenarioRuleData.map(d =>
          if(d.volumeImpacted.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpacted.getOrElse(0D))).sum
        val attributedLowWater = scenarioRuleData.map(d =>
          if(d.volumeImpactedLowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedLowWater.getOrElse(0D))).sum
        val attributedNotLowWater = scenarioRuleData.map(d =>
          if(d.volumeImpactedNotlowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedNotlowWater.getOrElse(0D))).sum

        // Rows with typePrel 2 go into the Sup totals; every other row, including one with no
        // typePrel (read as 1), goes into the Sout totals.
        val (datasSup, datasSout) = scenarioRuleData.partition(d => d.typePrel.getOrElse(1) == 2)

        val attributedTotalSup = datasSup.map(d =>
          if(d.volumeImpacted.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpacted.getOrElse(0D))).sum
        val attributedLowWaterSup = datasSup.map(d =>
          if(d.volumeImpactedLowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedLowWater.getOrElse(0D))).sum
        val attributedNotLowWaterSup = datasSup.map(d =>
          if(d.volumeImpactedNotlowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedNotlowWater.getOrElse(0D))).sum

        val attributedTotalSout = datasSout.map(d =>
          if(d.volumeImpacted.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpacted.getOrElse(0D))).sum
        val attributedLowWaterSout = datasSout.map(d =>
          if(d.volumeImpactedLowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedLowWater.getOrElse(0D))).sum
        val attributedNotLowWaterSout = datasSout.map(d =>
          if(d.volumeImpactedNotlowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedNotlowWater.getOrElse(0D))).sum

        // Wrapping the result in Some makes flatMap yield exactly one entry per scenario. A flag
        // is true when any active rule link points to a rule of that type, and an active link
        // without idRule makes .get throw.
        Some(PARScenarioVolumes(sc.id, attributedTotal, attributedLowWater, attributedNotLowWater
          , linkRulesScenario.exists(lrs => lrs.active.getOrElse(false) && rulesSkimming.exists(rs => rs.id == lrs.idRule.get))
          , linkRulesScenario.exists(lrs => lrs.active.getOrElse(false) && rulesArbitration.exists(ra => ra.id == lrs.idRule.get))
          , Some(attributedTotalSup), Some(attributedTotalSout), Some(attributedLowWaterSup),
          Some(attributedLowWaterSout), Some(attributedNotLowWaterSup), Some(attributedNotLowWaterSout)))
      }
    }
  }

  /**
   * Builds one PARWithStats per input PAR, in input order; the AUP units are loaded once and
   * shared by every PAR.
   */
  def calculStatsPARs(pars : Seq[PARWithLinks]) : Seq[domain.par.PARWithStats] = {
    val aupUGs = managementUnitsAUPDao.getAllManagementUnitsAUP

    database.withTransaction { implicit c =>
      pars.map { p =>
        val idsSurveys = p.linkSurveys.getOrElse(Seq.empty).map(_.idSurvey)
        // onlyDeclarationsCompleted defaults to false when unset.
        val volumesUGE = parDao.getPARVolumesBySurveysWC(idsSurveys, p.onlyDeclarationsCompleted.getOrElse(false))
        // A unit is keyed by its sub-management code when present, otherwise by its management
        // code, which must then be set.
        val allIdsUG = volumesUGE.map(u => u.subManagementCode.getOrElse(u.managementCode.get))

        // A missing start year counts as 0 and a missing end year as 9999, so a unit with no
        // bounds matches any PAR year.
        val aupTotal = aupUGs.filter(aup => allIdsUG.contains(aup.managementCode)
          && aup.year.getOrElse(0) <= p.year && aup.yearEnd.getOrElse(9999) >= p.year).map(_.aup.getOrElse(0D)).sum

        val scenarios = parScenarioDao.getScenariosByPARWC(p.id)
        // Validated means statusCode 1, the same test validatePAR uses to pick scenarios.
        val nbScenariosValidated = scenarios.count(_.statusCode.getOrElse(-1)  == 1)

        // Status 3 PARs use the stored allocations; every other status recomputes them below.
        if(p.statusCode.getOrElse(-1) == 3) {
          // Anorm column indexes start at 1, so these are the two sums of the query.
          implicit val parser = get[Option[Double]](1) ~ get[Option[Double]](2)

          // No surveys gives zero totals without a query, and a missing result row also falls back
          // to zeros. A NULL sum stays None and counts as 0 in the figures below.
          val (allocatedVolume, allocatedVolumeLowWater) = if(idsSurveys.isEmpty) (Some(0D), Some(0D)) else {
            SQL("SELECT sum(volumeattribue), sum(volumeattribueetiage) from agri_prel_volumes where idenquete in ({idsSurveys})")
              .on('idsSurveys -> idsSurveys)
              .as(parser.singleOpt)
              .map { case a ~ b => (a, b) }
              .getOrElse((Some(0D), Some(0D)))
          }

          // The not-low-water figure is total minus low water, and the last figure is the AUP left
          // after the allocation.
          new domain.par.PARWithStats(p, allocatedVolume, allocatedVolumeLowWater,
            Some(allocatedVolume.getOrElse(0D) - allocatedVolumeLowWater.getOrElse(0D))
            , Some(volumesUGE.length), Some(nbScenariosValidated), Some(aupTotal), Some(aupTotal - allocatedVolume.getOrElse(0D)))
        }
        else {
          // These reference lists are loaded again for each PAR outside status 3.
          val rulesScenarios = rulesScenariosDao.getAll
          val culturesVentilations = culturesVentilationDao.getAll
          val rulesSkimming = rulesScenarios.filter(_.ruleType == "ecremage")
          val rulesArbitration = rulesScenarios.filter(_.ruleType == "arbitrage")

          // Per-PAR totals, built up over the units below.
          var volume = 0D
          var volumeLowWater = 0D
          var volumeNotLowWater = 0D

          volumesUGE.foreach{ vUG =>
            // The first validated scenario whose management code matches the unit key provides
            // computed volumes; without one, the unit's asked volumes are used as they are.
            val findScenario = scenarios.find(sc => sc.statusCode.getOrElse(-1) == 1 &&
              (sc.managementCode == vUG.subManagementCode.getOrElse(vUG.managementCode.get)))

            findScenario match {
              case Some(sc) =>
                val linkRulesScenario = linkScenarioRulesDao.getLinkScenarioRulesWC(sc.id)
                val datasScenario = parDao.getDatasScenario(sc.id, sc.idPAR, sc.managementCode, linkRulesScenario,
                  Some(rulesSkimming), Some(rulesArbitration), Some(p), Some(culturesVentilations))

                val scenarioRuleData = datasScenario._1

                val attributedTotal = scenarioRuleData.map(d =>
                  if(d.volumeImpacted.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpacted.getOrElse(0D))).sum
                val attributedLowWater = scenarioRuleData.map(d =>
                  if(d.volumeImpactedLowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedLowWater.getOrElse(0D))).sum
                val attributedNotLowWater = scenarioRuleData.map(d =>
                  if(d.volumeImpactedNotlowWater.getOrElse(0D) < 0) 0D else MathUtil.roundAt(0, d.volumeImpactedNotlowWater.getOrElse(0D))).sum

                volume += attributedTotal
                volumeLowWater += attributedLowWater
                volumeNotLowWater += attributedNotLowWater
              case None =>
                volume += vUG.volume.getOrElse(0D)
                volumeLowWater += vUG.volumeAskedLowWater.getOrElse(0D)
                volumeNotLowWater += vUG.volumeAskedNotLowWater.getOrElse(0D)
            }
          }

          // Same shape as the status-3 result, with the remaining AUP taken from the recomputed
          // total.
          new domain.par.PARWithStats(p, Some(volume), Some(volumeLowWater), Some(volumeNotLowWater),
            Some(volumesUGE.length), Some(nbScenariosValidated), Some(aupTotal),
            Some(aupTotal - volume))
        }
      }
    }
  }

}
