package controllers

import javax.inject.Inject

import dao.AnormWaterTurnsDao
import domain.waterTurns.{WaterTurns, WaterTurnsParameters, WaterTurnsRestriction}
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

class WaterTurnsController @Inject()(logUtil: LogUtil, anormWaterTurnsDao: AnormWaterTurnsDao) {

  /**
   * Gets waterTurns
   *
   * @param message the body content
   * @param headers the headers of the rabbitMQ message
   * @return json string of the waterTurns
   */
  def getWaterTurns(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    message.validate[WaterTurnsParameters].fold(
      error => {
        // The validation error is appended to the message, so the caller can see which path or
        // type failed.
        ErrorUtil.getJsonError(logUtil, "Can't valide WaterTurnsParameters from path : " + error)
      },
      params => {
        // The message is validated only through the implicit Reads of WaterTurnsParameters, so its
        // field rules decide what is accepted.
        Json.toJson(anormWaterTurnsDao.getWaterTurns(params)).toString
      }
    )
  }

  /**
   * The body must be an object with the list under "waterTurns". A bare array or a missing key
   * fails validation.
   */
  val waterTurns = (JsPath \ "waterTurns").read[Seq[WaterTurns]]

  /**
   * Updates waterTurns
   *
   * @param message the body content
   * @param headers the headers of the rabbitMQ message
   * @return json string stating the result of the operation
   */
  def updateWaterTurns(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(waterTurns).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't valide WaterTurnsrestrictions from path : " + error)
      },
      params => {
        Json.obj("update" -> anormWaterTurnsDao.updateWaterTurns(params)).toString()
      }
    )
  }

  /**
   * Delete the given waterTurns
   *
   * @param message the body content
   * @param headers the headers of the rabbitMQ message
   * @return json string stating the result of the operation
   */
  def deleteWaterTurns(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idsRead).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + error)
      },
      ids => {
        Json.obj("delete" -> anormWaterTurnsDao.deleteWaterTurns(ids)).toString()
      }
    )
  }

  /**
   * Both keys are required: "idExploitations" as integers and "idSlot" as a long. The tuple order
   * must match the destructuring in getNewWaterTurns.
   */
  val newWaterTurnsIds = (
    (JsPath \ "idExploitations").read[Seq[Int]] and
      (JsPath \ "idSlot").read[Long]).tupled

  /**
   * Gets the waterTurns
   *
   * @param message the body content
   * @param headers the headers of the rabbitMQ message
   * @return json string of the waterTurns
   */
  def getNewWaterTurns(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(newWaterTurnsIds).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't valide ids from path : " + error)
      },
      params => {
        // idExploitation holds the whole sequence read from "idExploitations", not a single id.
        val (idExploitation, idSlot) = params
        Json.toJson(anormWaterTurnsDao.getNewWaterTurns(idExploitation, idSlot)).toString
      }
    )
  }

  /**
   * Gets the waterTurnRestrictions
   *
   * @param message the body content
   * @param headers the headers of the rabbitMQ message
   * @return json string of the waterTurnRestrictions
   */
  def getWaterTurnsRestrictions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message and other arguments are not read here. The result depends only on the DAO.
    Json.toJson(anormWaterTurnsDao.getRestrictions()).toString()
  }

  /**
   * Gets the waterTurnSlots
   *
   * @param message the body content
   * @param headers the headers of the rabbitMQ message
   * @return json string of the waterTurnSlots
   */
  def getWaterTurnsSlots(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // As with restrictions, the request body is ignored.
    Json.toJson(anormWaterTurnsDao.getWaterTurnSlots()).toString()
  }

  /**
   * The list must sit under "restrictions", in the same envelope shape as waterTurns. A bare array
   * fails validation.
   */
  val restrictions = (JsPath \ "restrictions").read[Seq[WaterTurnsRestriction]]

  /**
   * Updates restrictions
   *
   * @param message the body content
   * @param headers the headers of the rabbitMQ message
   * @return json string stating the result of the operation
   */
  def updateWaterTurnsRestrictions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(restrictions).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't valide WaterTurnsrestrictions from path : " + error)
      },
      params => {
        Json.obj("update" -> anormWaterTurnsDao.updateRestrictions(params)).toString()
      }
    )
  }

}
