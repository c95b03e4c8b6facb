/*
 * Optional search text and row limit, taken by the qualitometer listing queries.
 */
package fr.belrabex.daeau.station.domain.input

case class GetAllQueryParams(search: Option[String], limit: Option[Int])
