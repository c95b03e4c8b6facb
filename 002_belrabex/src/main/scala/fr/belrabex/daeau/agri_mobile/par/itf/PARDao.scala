package fr.belrabex.daeau.agri_mobile.par.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.par.anorms.AnormPARDao
import fr.belrabex.daeau.agri_mobile.par.domain.{PARInput, PARVolumeManagementUnit, PARWithLinks}
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{LinkScenarioRule, PARScenarioData, PARScenarioDiff, RuleScenarios}
import fr.belrabex.daeau.referentials.cultures.model.CultureVentilation

@ImplementedBy(classOf[AnormPARDao])
trait PARDao {

  def getPAR(id: Long): Option[PARWithLinks]

  /** Admins see every PAR; other users the PARs without organism and those they last updated. */
  def getPARs(login: String): Seq[PARWithLinks]

  def createPAR(par: PARInput, login: String): Long

  def updatePAR(id: Long, par: PARWithLinks, login: String): Int

  def deletePAR(id: Long): Int

  def getPARVolumesBySurveysWC(idsSurveys: Seq[Long], onlyDeclarationsCompleted: Boolean)(implicit c: Connection): Seq[PARVolumeManagementUnit]

  /**
   * The forecast usages of the PAR's surveys on the scenario's management unit, with their volumes after the active
   * rules, and the total asked and impacted. The values given as None are loaded here.
   */
  def getDatasScenario(idScenario: Long, idPAR: Long, managementCode: Long, linkRules: Seq[LinkScenarioRule],
                       rulesSkimming: Option[Seq[RuleScenarios]] = None, rulesArbitration: Option[Seq[RuleScenarios]] = None,
                       par: Option[PARWithLinks] = None, culturesVentilations: Option[Seq[CultureVentilation]] = None)
                      (implicit c: Connection): (Seq[PARScenarioData], PARScenarioDiff)
}
