// Replacement for the maker's RabbitMQ RPC library (not served by any registry): server-sent-event routing keys.
package fr.belrabex.rabbitmq.api.constant

object SSERouting {
  val SSE_QUALITO_REFRESH: String = "sse.qualito.refresh"
}
