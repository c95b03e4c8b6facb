// Replacement for the maker's RabbitMQ RPC library (not served by any registry): the logger handed to controllers.
package fr.belrabex.rabbitmq.util

import javax.inject.{Inject, Singleton}
import play.api.Logger

@Singleton
class LogUtil @Inject()() {
  private val logger = Logger("application")

  def error(message: String): Unit = logger.error(message)

  def info(message: String): Unit = logger.info(message)

  def warn(message: String): Unit = logger.warn(message)
}
