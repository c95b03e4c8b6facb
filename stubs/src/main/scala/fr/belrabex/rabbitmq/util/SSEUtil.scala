// Replacement for the maker's RabbitMQ RPC library (not served by any registry): broadcasts server-sent events on the broker.
package fr.belrabex.rabbitmq.util

import fr.belrabex.rabbitmq.api.{RPC2, RoutingStore}
import javax.inject.{Inject, Singleton}
import play.api.Configuration

@Singleton
class SSEUtil @Inject()(configuration: Configuration) {
  def broadcast(routing: String, message: String): Unit = {
    val connection = RPC2.connect(configuration)
    try {
      val channel = connection.createChannel()
      channel.exchangeDeclare(RoutingStore.SSE_EXCHANGE, "topic", true)
      channel.basicPublish(RoutingStore.SSE_EXCHANGE, routing, null, message.getBytes("UTF-8"))
    } finally connection.close()
  }
}
