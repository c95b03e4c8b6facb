/*
 * Serves read and create requests for three kinds of event (exploitation, survey and PAR) as
 * handlers that take a JSON message with headers, module and user and return a JSON string. Each
 * read handler either lists everything from its DAO or reads an integer id from the message with
 * CommonReadUtil.idReads and queries by that id. Each create handler validates the message as an
 * array of events and wraps the DAO's insert result under an "insert" key. Validation failures
 * become a string from ErrorUtil.getJsonError, which is given logUtil.
 */
package controllers

import javax.inject.Inject

import domain.exploitation.events.itf.ExploitationEventsDao
import domain.exploitation.events.model.ExploitationEvent
import domain.survey.events.itf.SurveyEventsDao
import fr.belrabex.daeau.agri_mobile.par.itf.PAREventDao
import domain.survey.events.model.SurveyEvent
import fr.belrabex.daeau.agri_mobile.par.domain.PAREvent
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

/**
 * All collaborators are injected. The Database is declared implicit, so it is in implicit scope
 * throughout the class body.
 */
class EventsController @Inject() (implicit database: Database,
                                  logUtil: LogUtil,
                                  exploitationEventsDao: ExploitationEventsDao,
                                  surveyEventsDao: SurveyEventsDao,
                                  parEventDao: PAREventDao){

  def getAllExploitationsEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(exploitationEventsDao.getAll()).toString()
  }

  def getExploitationEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The id's expected JSON shape is whatever CommonReadUtil.idReads defines. On failure, the
    // JsError text is appended to the message and the DAO is never called.
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from json : " + error),
      id => Json.toJson(exploitationEventsDao.getByExploitation(id)).toString()
    )
  }

  def createExploitationEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Validating as Seq fails if any single element is malformed, so a bad entry anywhere rejects
    // the whole batch before the DAO is reached. Unlike the survey and PAR creates, this insert is
    // not given the calling user.
    message.validate[Seq[ExploitationEvent]].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't reads events array from path : " + error),
      event => Json.obj("insert" -> exploitationEventsDao.insert(event)).toString()
    )
  }

  // SURVEYS EVENTS
  def getAllSurveysEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(surveyEventsDao.getAll()).toString()
  }

  def getSurveyEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from json : " + error),
      id => Json.toJson(surveyEventsDao.getBySurvey(id)).toString()
    )
  }

  def createSurveyEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The caller's user is passed through to insertMultiple along with the events.
    message.validate[Seq[SurveyEvent]].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't reads events array from path : " + error),
      event => Json.obj("insert" -> surveyEventsDao.insertMultiple(event, user)).toString()
    )
  }

  // PAR EVENTS
  def getAllPARsEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(parEventDao.getAll()).toString()
  }

  def getPAREvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from json : " + error),
      id => Json.toJson(parEventDao.getByPAR(id)).toString()
    )
  }

  def createPAREvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Seq[PAREvent]].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't reads events array from path : " + error),
      event => Json.obj("insert" -> parEventDao.insertMultiple(event, user)).toString()
    )
  }
}
