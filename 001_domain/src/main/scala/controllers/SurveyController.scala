/*
 * Turns JSON messages into survey operations and returns every result as a JSON string. Each
 * handler first validates the message with a Play JSON Reads, either shared from CommonReadUtil or
 * defined as a field just above it. When validation fails it returns the text built by
 * ErrorUtil.getJsonError with the validation errors appended. On success it calls one DAO method,
 * mostly on SurveyDao or SurveyDataDao, and serialises what comes back, often as row counts under
 * "update", "insert" and "delete".
 */
package controllers

import javax.inject.Inject

import dao.SurveyDataDao
import domain.survey._
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.DeclarationInstallationDao
import fr.belrabex.daeau.agri_mobile.links.survey.parameters.{SurveyParam, SurveyParamsDao}
import fr.belrabex.daeau.agri_mobile.referencial.counterVolume.CounterVolumeDao
import fr.belrabex.daeau.agri_mobile.survey.domain.{SurveyDuplicateParams, SurveyWithLinks}
import fr.belrabex.daeau.agri_mobile.survey.itf.SurveyDao
import fr.belrabex.daeau.installation.itf.InstallationDao
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import fr.belrabex.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, JsValue, Json, Reads}

/**
 * Every handler takes the parsed message, headers, a module name and the calling user, and returns
 * a JSON string; the user argument is what most DAO calls receive.
 */
class SurveyController @Inject()(surveyDao: SurveyDao,
                                 surveyParamsDao: SurveyParamsDao,
                                 surveyDataDao: SurveyDataDao,
                                 declarationInstallationDao: DeclarationInstallationDao,
                                 counterVolumeDao: CounterVolumeDao,
                                 installationDao: InstallationDao,
                                 managementUnitsDao: ManagementUnitsDao,
                                 logUtil: LogUtil) {

  /**
   * Reads one id from the message and looks up the survey for that id and the caller; an empty
   * result becomes a 404 error instead of JSON null.
   */
  def getSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate id from path : " + errors),
      valid = id => surveyDao.getSurvey(id, user) match {
        case Some(survey) => Json.toJson(survey).toString()
        case None => ErrorUtil.getJsonError(logUtil, "Can't find survey.", 404)
      }
    )
  }

  /**
   * The DAO answers with a pair: the new survey id first, then the number of inserted rows.
   */
  def duplicateSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[SurveyDuplicateParams].fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate duplicate params from path : " + errors),
      valid = surveyDuplicateParams => surveyDao.duplicateSurvey(surveyDuplicateParams) match {
        // Success is judged by the insert count alone. A result of (57, 3) yields
        // {"newIdSurvey":57,"insert":3}, while (57, 0) falls to the 404 "Can't find survey." error
        // even though an id came back.
        case duplicate if duplicate._2 > 0 => Json.obj("newIdSurvey" -> duplicate._1, "insert" -> duplicate._2).toString()
        case _ => ErrorUtil.getJsonError(logUtil, "Can't find survey.", 404)
      }
    )
  }

  /**
   * Reads nothing from the message and passes no user, so any message, valid or not, gets the same
   * list back.
   */
  def getSurveys(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(surveyDao.getSurveys).toString()
  }

  def getSurveysWithStats(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(surveyDao.getSurveysWithStats(user)).toString()
  }

  /**
   * Expects an object with "user", "id" and "survey" keys, with SurveyWithLinks.format given
   * explicitly for the survey part; a missing key fails the whole read.
   */
  val surveyWithUserAndId: Reads[(String, Int, SurveyWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "survey").read[SurveyWithLinks](SurveyWithLinks.format)
    ).tupled

  /**
   * The "user" read from the body is discarded, and the DAO always receives the method's user
   * argument.
   */
  def updateSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Int, SurveyWithLinks)](surveyWithUserAndId).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate objects from path : " + errors),
      valid = {
        // an id of -1 asks for the survey to be removed
        case (_, -1, survey) => Json.obj("update" -> 0, "insert" -> 0, "delete" -> surveyDao.updateSurvey(survey.idSurvey, user, None)).toString()
        // For removal the id comes from the body's survey.idSurvey and None is passed. This branch
        // instead updates the row named by the "id" field with Some(survey), and only the "update"
        // count is filled, the others staying 0.
        case (_, id, survey) => Json.obj("update" -> surveyDao.updateSurvey(id, user, Some(survey)), "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

  /**
   * Builds a Seq reader that applies SurveyParam.format to each element, so a single bad element
   * fails the whole message.
   */
  val paramsRead: Reads[(String, Int, Seq[SurveyParam])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "params").read[Seq[SurveyParam]](Reads.traversableReads[Seq, SurveyParam](Seq.iterableFactory, SurveyParam.format))
    ).tupled

  def updateSurveyParams(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Int, Seq[SurveyParam])](paramsRead).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate params from path : " + errors),
      valid = { case (_, idSurvey, params) =>
        // As in updateSurvey, the body's user is dropped and the params for idSurvey are saved
        // under the method's user. The result is reported as updates only, never as inserts or
        // deletes.
        Json.obj("update" -> surveyParamsDao.updateSurveyParams(idSurvey, params, user), "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

  /**
   * Same shape as surveyWithUserAndId without the "id" key, since a survey being created has no id
   * yet.
   */
  val surveyWithUser: Reads[(String, SurveyWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "survey").read[SurveyWithLinks](SurveyWithLinks.format)
    ).tupled

  def createSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SurveyWithLinks)](surveyWithUser).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate objects from path : " + errors),
      valid = { case (_, survey) =>
        // The body's user is dropped here too; the id returned by the DAO is sent back under "id".
        Json.obj("id" -> surveyDao.createSurvey(survey, user)).toString
      }
    )
  }

  /**
   * The pattern below binds user from the JSON, shadowing the method's user parameter. The DAO
   * therefore receives the user named in the message, not the caller.
   */
  def changeAdminExploitation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Int)](CommonReadUtil.idAndUserReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate id and user from json input : " + errors),
      valid = { case (user, idExploitation) =>
        Json.obj("update" -> surveyDao.changeAdminExploitation(user, idExploitation)).toString()
      }
    )
  }

  /**
   * As in changeAdminExploitation, the user passed on is the one from the message, and the DAO's
   * count comes back under "delete".
   */
  def deleteAdminExploitation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Int)](CommonReadUtil.idAndUserReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate id and user from json input : " + errors),
      valid = { case (user, idExploitation) =>
        Json.obj("delete" -> surveyDao.deleteAdminExploitation(user, idExploitation)).toString()
      }
    )
  }

  /**
   * Returns the breakdown for the survey id exactly as SurveyDataDao produces it, serialised with
   * its implicit Writes.
   */
  def getBreakdownRequirementsSubManagementUnit(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + errors),
      valid = idSurvey => Json.toJson(surveyDataDao.getSurveyBreakdown(idSurvey)).toString()
    )
  }

  /**
   * Takes a list of sampling point ids through CommonReadUtil.idsRead, a different reader from
   * this class's own idsRead field further down.
   */
  def getForecastSurveyDemandBySamplingPoint(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idsRead).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide ids from path : " + errors),
      valid = idsSamplingPoint => Json.toJson(surveyDataDao.getSurveyForecast(idsSamplingPoint)).toString()
    )
  }

  /**
   * Both "idUge" and "year" must be present as integers, otherwise getForecastUGE returns the
   * validation error.
   */
  val idUgeAndYear: Reads[(Int, Int)] = (
    (JsPath \ "idUge").read[Int] and
      (JsPath \ "year").read[Int]
    ).tupled

  def getForecastUGE(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Int, Int)](idUgeAndYear).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide iduge and year from path : " + errors),
      valid = { case (idUge, year) =>
        Json.toJson(surveyDataDao.getUgeForecast(idUge, year)).toString()
      }
    )
  }

  /**
   * Reads one survey id and returns the actual-use data from SurveyDataDao as JSON.
   */
  def getActualUseOnSamplePointSurveys(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + errors),
      valid = idSurvey => Json.toJson(surveyDataDao.getActualUseSurveys(idSurvey)).toString()
    )
  }

  def getActualConsumptionDuringSurveyPhasesSamplingPoint(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + errors),
      valid = idSurvey => Json.toJson(surveyDataDao.getActualConsumptionSurveys(idSurvey)).toString()
    )
  }

  /**
   * Deletes through SurveyDataDao without passing the user, whereas the -1 removal path in
   * updateSurvey goes through SurveyDao with the caller's user.
   */
  def deleteSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + errors),
      valid = idSurvey => Json.obj("delete" -> surveyDataDao.deleteSurvey(idSurvey)).toString()
    )
  }

  def getDataExportFullSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + errors),
      valid = idSurvey => Json.toJson(surveyDataDao.getDataExportFullSurvey(idSurvey)).toString()
    )
  }

  /**
   * The parameters carry idSurvey, idExploitations, year and an optional forceCheck flag.
   */
  def controlSurveyDeclarations(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[ControlSurveyDeclarationsParameters].fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide idSurvey and idExploitations from path : " + errors),
      valid = parameters => {
        // An absent forceCheck is passed as false, so the flag reaches the DAO as true only when
        // the message sets it.
        Json.toJson(surveyDao.controlSurveyDeclarations(parameters.idSurvey, parameters.idExploitations, parameters.year, parameters.forceCheck.getOrElse(false))).toString
      }
    )
  }

  /**
   * Recalculates under the caller's user and returns the DAO's result under "update".
   */
  def recalculateVolumesPreviSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide id : " + errors),
      valid = idSurvey => Json.obj("update" -> surveyDataDao.recalculateVolumesSurvey(idSurvey, user)).toString()
    )
  }

  /**
   * A missing or null "date" reads as None. A present date is parsed with the DateTime Reads found
   * in implicit scope, and a malformed one fails the whole read.
   */
  val idUserDateReads: Reads[(Int, String, Option[DateTime])] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "user").read[String] and
    (JsPath \ "date").readNullable[DateTime]
  ).tupled

  def validateAuthorizedVolumesSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The body's user is ignored in favour of the caller's user, and the optional date is
    // forwarded unchanged, so None reaches the DAO when the message gives none.
    message.validate[(Int, String, Option[DateTime])](idUserDateReads).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't validate id : " + errors),
      valid = {case (idSurvey, _, date) => Json.obj("update" -> surveyDataDao.validateAuthorizedVolumesSurvey(idSurvey, user, date)).toString()}
    )
  }

  /**
   * Ignores the message and returns whatever getSurveyWithDeclarationsIds yields, serialised as
   * JSON.
   */
  def getSummarySurveys(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(surveyDao.getSurveyWithDeclarationsIds).toString()
  }

  /**
   * Reads both ids as Long, unlike the Int ids read elsewhere; both keys are required.
   */
  val idsRead: Reads[(Long, Long)] = (
    (JsPath \ "idSurvey").read[Long] and
    (JsPath \ "idExploitation").read[Long]
  ).tupled

  /**
   * Returns the consumption computed for the survey and exploitation pair as JSON, with the
   * caller's user passed to the DAO.
   */
  def calcSurveyExploitationConsumption(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Long)](idsRead).fold(
      invalid = errors => ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + errors),
      valid = { case (idSurvey, idExploitation) => Json.toJson(surveyDataDao.calcSurveyExploitationConsumption(idSurvey, idExploitation, user)).toString() }
    )
  }
}
