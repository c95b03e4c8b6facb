/*
 * Answers irrigation-type lookups by id, or as a full list, with a JSON string built from
 * TypeIrrigationDao. Failures carry a status code.
 */
package controllers

import javax.inject.Inject

import fr.belrabex.daeau.agri_mobile.referencial.irrigations.itf.TypeIrrigationDao
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import play.api.libs.json.{JsValue, Json}

class IrrigationController @Inject()(typeIrrigationDao: TypeIrrigationDao, logUtil: LogUtil) {
  def getTypeIrrigation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Errors are distinguished by code. A message whose id can't be read gives 400, and an id that
    // the DAO resolves to no record gives 404.
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path.", 400),
      id => typeIrrigationDao.get(id) match {
        case Some(typeIrrigation) => Json.toJson(typeIrrigation).toString()
        case _ => ErrorUtil.getJsonError(logUtil, "Can't find typeIrrigation.", 404)
      }
    )
  }

  /**
   * No input is read here, and the whole DAO result is serialised as one JSON array string.
   */
  def getAllTypesIrrigations(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(typeIrrigationDao.getAll()).toString()
  }
}
