/*
 * Starts the application's modules through Main and then calls them as an outside client would,
 * over a real broker connection. A single test opens a channel and a private reply queue. For each
 * request it publishes the body with a replyTo queue, a random correlation id, and module and user
 * headers, then waits up to 20 seconds for the matching answer. List routes must answer with a
 * JSON array. A bad id, an unparsable body and a request sent through the default exchange must
 * answer with an error field of 400, 500 and 404 respectively.
 */
import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}

import com.rabbitmq.client.{AMQP, CancelCallback, DeliverCallback}
import fr.belrabex.rabbitmq.api.constant.AgriRouting
import fr.belrabex.rabbitmq.api.{RPC2, RoutingStore}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration
import play.api.libs.json.{JsArray, JsValue, Json}

import scala.jdk.CollectionConverters._

class RabbitMqRpcTest {
  @Test
  def startedModulesAnswerThroughTheBroker(): Unit = {
    Main.start(TestSupport.injector)
    val connection = RPC2.connect(TestSupport.injector.getInstance(classOf[Configuration]))
    try {
      val channel = connection.createChannel()
      // An empty name lets the broker name the queue; it is non-durable and exclusive, so it lasts
      // only as long as this connection.
      val replyQueue = channel.queueDeclare("", false, true, false, null).getQueue
      def request(exchange: String, key: String, body: String): JsValue = {
        val correlationId = UUID.randomUUID().toString
        // One slot is enough because the callback stores only the delivery whose correlation id
        // equals this request's.
        val replies = new ArrayBlockingQueue[String](1)
        val onReply: DeliverCallback = (_, delivery) =>
          if (delivery.getProperties.getCorrelationId == correlationId) replies.offer(new String(delivery.getBody, "UTF-8"))
        // Each request registers its own auto-acknowledging consumer and cancels it after the
        // wait, so consumers do not accumulate on the shared reply queue.
        val tag = channel.basicConsume(replyQueue, true, onReply, (_ => ()): CancelCallback)
        val properties = new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId)
          .headers(Map[String, AnyRef]("module" -> "AGRI", "user" -> "admin").asJava).build()
        channel.basicPublish(exchange, key, properties, body.getBytes("UTF-8"))
        // poll returns null when no matching reply comes within 20 seconds, and the assertion
        // below reports that with the routing key.
        val reply = replies.poll(20, TimeUnit.SECONDS)
        channel.basicCancel(tag)
        assertNotNull(reply, s"no reply to $key")
        Json.parse(reply)
      }

      assertTrue(request(RoutingStore.RPC_EXCHANGE, AgriRouting.AGRI_MODES_IRRIGATION, "{}").isInstanceOf[JsArray])
      assertEquals(400, (request(RoutingStore.RPC_EXCHANGE, AgriRouting.AGRI_MODE_IRRIGATION_READ, """{"id":"x"}""") \ "error").as[Int])
      assertEquals(500, (request(RoutingStore.RPC_EXCHANGE, AgriRouting.AGRI_PAR_READ, "not json") \ "error").as[Int])
      // The default exchange routes by queue name, so this publishes straight to the queue named
      // by the key instead of through the RPC exchange.
      assertEquals(404, (request("", AgriRouting.AGRI_REFERENTIAL_RPC, "{}") \ "error").as[Int])
      assertTrue(request(RoutingStore.RPC_EXCHANGE, AgriRouting.AGRI_RULES_SCENARIOS_ALL_READ, "{}").isInstanceOf[JsArray])
    } finally connection.close()
  }
}
