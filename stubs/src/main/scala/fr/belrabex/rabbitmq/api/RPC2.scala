// Replacement for the maker's RabbitMQ RPC library (not served by any registry): an RPC module serving its routes
// from a RabbitMQ queue, on com.rabbitmq:amqp-client.
package fr.belrabex.rabbitmq.api

import com.rabbitmq.client.{AMQP, Connection, ConnectionFactory, DefaultConsumer, Envelope}
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

import scala.jdk.CollectionConverters._

/**
 * Serves a module's routes from one durable queue. startRPC2 takes the configuration, queue,
 * exchange and routes from initRPC2 and binds each route's key. For each message it runs the
 * handler named by the routing key, answers the replyTo queue, then acks the message. When no
 * handler matches, or the handler throws, it answers with a JSON error.
 */
trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  /**
   * Declares the exchange and the module's queue, binds every route's key and answers each request
   * with its handler's result, on the request's replyTo queue and with its correlationId.
   */
  def startRPC2(): Connection = {
    val (configuration, queue, exchange, routes) = initRPC2()
    val handlers = routes.map(route => route._2 -> route._1).toMap
    val logUtil = new LogUtil
    val connection = RPC2.connect(configuration)
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, "direct", true)
    channel.queueDeclare(queue, true, false, false, null)
    routes.foreach(route => channel.queueBind(queue, exchange, route._2))
    channel.basicConsume(queue, false, new DefaultConsumer(channel) {
      override def handleDelivery(consumerTag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val headers: Map[String, Any] = Option(properties.getHeaders).map(_.asScala.toMap.map { case (key, value) =>
          key -> (if (value.isInstanceOf[com.rabbitmq.client.LongString]) value.toString else value)
        }).getOrElse(Map.empty)
        def header(name: String): String = headers.get(name).map(_.toString).getOrElse("")
        val reply = handlers.get(envelope.getRoutingKey) match {
          case Some(handler) =>
            try handler(Json.parse(body), headers, header("module"), header("user"))
            catch { case e: Exception => ErrorUtil.getJsonError(logUtil, s"${envelope.getRoutingKey}: ${e.getMessage}", 500) }
          case None => ErrorUtil.getJsonError(logUtil, s"Unknown routing key ${envelope.getRoutingKey}", 404)
        }
        if (properties.getReplyTo != null) {
          val replyProperties = new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).contentType("application/json").build()
          channel.basicPublish("", properties.getReplyTo, replyProperties, reply.getBytes("UTF-8"))
        }
        channel.basicAck(envelope.getDeliveryTag, false)
      }
    })
    connection
  }
}

object RPC2 {
  def connect(configuration: Configuration): Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(configuration.get[String]("rabbitmq.host"))
    factory.setPort(configuration.get[Int]("rabbitmq.port"))
    factory.setUsername(configuration.get[String]("rabbitmq.user"))
    factory.setPassword(configuration.get[String]("rabbitmq.password"))
    factory.newConnection()
  }
}
