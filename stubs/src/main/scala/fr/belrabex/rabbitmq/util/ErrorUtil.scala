// Replacement for the maker's RabbitMQ RPC library (not served by any registry): the JSON error reply.
package fr.belrabex.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def getJsonError(logUtil: LogUtil, message: String, code: Int = 400, level: String = "ERROR"): String = {
    level match {
      case "INFO" => logUtil.info(message)
      case "WARN" => logUtil.warn(message)
      case _ => logUtil.error(message)
    }
    Json.obj("error" -> code, "message" -> message).toString()
  }
}
