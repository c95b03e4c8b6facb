/*
 * Handles JSON messages that read, create, update, validate and delete PARs, their scenarios and
 * scenario rules. Each handler takes the message and the caller's user name, decodes the message
 * with a Reads, calls one of the injected DAOs and returns the result as a JSON string. Decoding
 * failures never throw; they become a JSON error string built by ErrorUtil.getJsonError, and
 * lookups that find nothing return a 404 error. Handlers keep no mutable state, so they can be
 * called in any order.
 */
package controllers

import java.sql.Connection

import dao.PARDataDao
import fr.belrabex.daeau.agri_mobile.par.domain.{PARInput, PARWithLinks}
import fr.belrabex.daeau.agri_mobile.par.domain.scenario._
import fr.belrabex.daeau.agri_mobile.par.itf.{PARDao, PARScenarioDao, RulesScenariosDao}
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{JsPath, JsValue, Json, Reads}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._

/**
 * The whole constructor parameter list is implicit, so each injected dependency, including
 * database, is also in implicit scope for calls made in the body.
 */
class PARController @Inject()( implicit database : Database,
                               parDao: PARDao,
                               parDataDao : PARDataDao,
                               parScenarioDao: PARScenarioDao,
                               rulesScenariosDao: RulesScenariosDao,
                               logUtil : LogUtil){

  import fr.belrabex.utils.DateTimeFormatUtil._
  import CommonReadUtil._
  import fr.belrabex.daeau.agri_mobile.par.domain.PARWithLinks._
  import fr.belrabex.daeau.agri_mobile.par.domain.scenario.PARScenarioWithLinks._
  import fr.belrabex.daeau.agri_mobile.par.domain.scenario.RuleScenarios._
  import fr.belrabex.daeau.agri_mobile.par.domain.PARInput._
  import fr.belrabex.daeau.agri_mobile.par.domain.scenario.PARScenarioInput._
  import fr.belrabex.daeau.agri_mobile.par.domain.scenario.RuleScenariosInput._

  /**
   * Loads the PAR, then computes its allocated volumes in a separate DAO call and puts them in
   * linkScenariosVolumesAllocated before serializing, replacing whatever that field held.
   */
  def getPAR(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path : " + error),
      id => parDao.getPAR(id) match {
        case Some(par) =>
          val volumesAllocated = parDataDao.calculVolumesPAR(id)
          Json.toJson(par.copy(linkScenariosVolumesAllocated = Some(volumesAllocated))).toString()
        case None => ErrorUtil.getJsonError(logUtil, "Can't find par.", 404)
      })
  }

  /**
   * Replies with {"delete": result}, where result is whatever parDao.deletePAR returns for the
   * decoded id.
   */
  def deletePAR(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path : " + error),
      id => Json.obj("delete" ->  parDao.deletePAR(id)).toString())
  }

  /**
   * All three fields are required: a message such as
   * {"id":3,"attributionDate":...,"changeStatus":true} yields (3, date, true), and any missing or
   * mistyped field fails the whole read.
   */
  val validatePARparams : Reads[(Long, DateTime, Boolean)] = (
    (JsPath \ "id").read[Long] and
    (JsPath \ "attributionDate").read[DateTime] and
    (JsPath \ "changeStatus").read[Boolean]
    ).tupled

  /**
   * The tuple is unpacked positionally, so the DAO's argument order must match id,
   * attributionDate, changeStatus, followed by the user.
   */
  def validatePAR(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(Long, DateTime, Boolean)](validatePARparams)
      .fold(
        error => ErrorUtil.getJsonError(logUtil, "Can't validate id or date from path : " + error),
        params => Json.obj("validate" ->  parDataDao.validatePAR(params._1, params._2, params._3, user)).toString())
  }

  /**
   * Ignores the message: it lists the user's PARs, then passes that list to calculStatsPARs for
   * statistics before serializing.
   */
  def getPARs(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    Json.toJson(parDataDao.calculStatsPARs(parDao.getPARs(user))).toString
  }

  /**
   * Replies with {"id": ...}, carrying the value that createPAR returns for the decoded input and
   * user.
   */
  def createPAR(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[PARInput].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate par input from path : " + error),
      parRead => Json.obj("id" -> parDao.createPAR(parRead, user)).toString())
  }

  /**
   * Expects an envelope {"id": ..., "par": {...}} whose id is read separately from the PAR body.
   */
  val parWithId : Reads[(Long, PARWithLinks)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "par").read[PARWithLinks]).tupled

  /**
   * Only "update" carries a DAO result; "insert" and "delete" are always reported as 0.
   */
  def updatePAR(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(Long, PARWithLinks)](parWithId).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate objects from path : " + error),
      parRead => Json.obj("update" -> parDao.updatePAR(parRead._1, parRead._2, user),
        "insert" -> 0,"delete" -> 0).toString()
    )
  }

  def getScenario(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path : " + error),
      id => parScenarioDao.getScenario(id) match {
        case Some(scenario) =>
          // Opens its own transaction and passes the connection implicitly to getDatasScenario; an
          // absent linkRules is sent as an empty list.
          val datasScenario = database.withTransaction { implicit c : Connection =>
            parDao.getDatasScenario(scenario.id, scenario.idPAR, scenario.managementCode,
              scenario.linkRules.getOrElse(List())) }
          // The DAO returns a pair: its first element is sent as datasScenario and its second as
          // datasDiffScenario.
          Json.obj("scenario" -> scenario,
            "datasScenario" -> datasScenario._1,
            "datasDiffScenario" -> datasScenario._2).toString()
        case None => ErrorUtil.getJsonError(logUtil, "Can't find par.", 404)
      })
  }

  /**
   * Takes a JSON array of scenario inputs and creates them all in a single DAO call, returning one
   * "id" value for the batch.
   */
  def createScenarios(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Seq[PARScenarioInput]].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate par input from path : " + error),
      scenarios => Json.obj("id" -> parScenarioDao.createScenarioMultiple(scenarios, user)).toString())
  }

  /**
   * Same envelope shape as parWithId, with the body under "scenario".
   */
  val scenarioWithId : Reads[(Long, PARScenarioWithLinks)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "scenario").read[PARScenarioWithLinks]).tupled

  def updateScenario(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(Long, PARScenarioWithLinks)](scenarioWithId).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate objects from path : " + error),
      scenarioRead => Json.obj("update" -> parScenarioDao.updateScenario(scenarioRead._1, scenarioRead._2, user),
        "insert" -> 0,"delete" -> 0).toString()
    )
  }

  /**
   * Unlike deletePAR, this passes the user to the DAO as well as the id.
   */
  def deleteScenario(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path : " + error),
      id => Json.obj("delete" ->  parScenarioDao.deleteScenario(id, user)).toString())
  }

  /**
   * Ignores the message and returns every rule scenario.
   */
  def getRulesScenarios(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
   Json.toJson(rulesScenariosDao.getAll).toString()
  }

  def createRuleScenario(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[RuleScenariosInput].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate par input from path : " + error),
      rule => Json.obj("id" -> rulesScenariosDao.createRuleScenarios(rule, user)).toString())
  }

  /**
   * Expects {"id": ..., "rule": {...}}, the body being read as a full RuleScenarios.
   */
  val ruleWithId : Reads[(Long, RuleScenarios)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "rule").read[RuleScenarios]).tupled

  /**
   * As with the other updates, "insert" and "delete" are fixed at 0.
   */
  def updateRuleScenario(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(Long, RuleScenarios)](ruleWithId).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate objects from path : " + error),
      ruleRead => Json.obj("update" -> rulesScenariosDao.updateRuleScenarios(ruleRead._1, ruleRead._2, user),
        "insert" -> 0,"delete" -> 0).toString()
    )
  }

  /**
   * Also passes the user to the DAO along with the id.
   */
  def deleteRuleScenario(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path : " + error),
      id => Json.obj("delete" ->  rulesScenariosDao.deleteRuleScenarios(id, user)).toString())
  }
}
