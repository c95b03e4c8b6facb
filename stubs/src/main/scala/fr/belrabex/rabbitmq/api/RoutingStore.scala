// Replacement for the maker's RabbitMQ RPC library (not served by any registry): the shared exchanges.
package fr.belrabex.rabbitmq.api

object RoutingStore {
  val RPC_EXCHANGE: String = "rpc.exchange"
  val SSE_EXCHANGE: String = "sse.exchange"
}
