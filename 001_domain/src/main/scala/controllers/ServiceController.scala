package controllers

import javax.inject.Inject

import fr.belrabex.daeau.agri_mobile.links.exploitation.service.ExploitationServiceDao
import fr.belrabex.daeau.agri_mobile.referencial.service.{Service, ServiceDao, ServicesSituationsParameters}
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json._

class ServiceController @Inject()(implicit database: Database, logUtil: LogUtil, serviceDao: ServiceDao,
                                  exploitationServiceDao: ExploitationServiceDao) {

  /**
    * Return all services
    *
    * @param message json body of the request
    * @param headers headers of the requests
    * @return all services
    */
  def getServices(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(database.withConnection { implicit c => serviceDao.getAllServicesWC }).toString()
  }

  /**
   * All three fields are required. If any one is missing or has the wrong type, validation fails
   * and updateService returns the JSON error string rather than throwing.
   */
  val userAndIdAndService: Reads[(String, Long, Service)] = (
    (JsPath \ "user").read[String] and
    (JsPath \ "id").read[Long] and
    (JsPath \ "service").read[Service]).tupled

  /**
    * Update the given service for the given id
    *
    * @param message json body of the request
    * @param headers headers of the requests
    * @return the result of the update
    */
  def updateService(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(userAndIdAndService).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't id or user or service from path.")
      },
      params => {
        // This user comes from the body and shadows the method's user parameter, so the body value
        // is the one passed to the DAO.
        val (user, id, service) = params
        Json.obj("update" -> serviceDao.updateService(id, Some(service), user)).toString()
      }
    )
  }

  /**
    * Delete the given service for the given id
    *
    * @param message json body of the request
    * @param headers headers of the requests
    * @return the result of the deletion
    */
  def deleteService(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate id from path.")
      },
      id => {
        // Deletion calls updateService with None for the service and an empty user. The result is
        // reported under "delete" rather than "update".
        Json.obj("delete" -> serviceDao.updateService(id, None, "")).toString()
      }
    )
  }

  /**
    * Return the situations of services for the given ids
    *
    * @param message json body of the request
    * @param headers headers of the requests
    * @return the situations of services for the given ids
    */
  def getServiceSituations(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // This uses the same ServicesSituationsParameters format as calculateSituationServices, so
    // changing that format affects both handlers.
    message.validate(ServicesSituationsParameters.format).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate ids from path.")
      },
      ids => {
        Json.toJson(exploitationServiceDao.getServiceSituations(ids)).toString()
      }
    )
  }

/**
* Calculate the situation of services for the given ids
*
* @param message json body of the request
* @param headers headers of the requests
* @return the result of the calculation
*/
  def calculateSituationServices(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(ServicesSituationsParameters.format).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate ids from path.")
      },
      ids => {
        // The calculation result is returned under "update", the same key updateService uses.
        Json.obj("update" -> exploitationServiceDao.calculateSituationService(ids)).toString()
      }
    )
  }

}
