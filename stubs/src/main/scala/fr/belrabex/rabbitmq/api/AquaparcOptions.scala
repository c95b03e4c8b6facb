// Replacement for the maker's RabbitMQ RPC library (not served by any registry): per-route options, never set by the modules.
package fr.belrabex.rabbitmq.api

case class AquaparcOptions()
