/*
 * Carries exploitation ids and a year, read from and written to JSON through the macro-derived
 * format.
 */
package fr.belrabex.daeau.agri_mobile.referencial.service

import play.api.libs.json.{Json, OFormat}

case class ServicesSituationsParameters(idExploitations: Seq[Int], year: Int)

object ServicesSituationsParameters {
  implicit val format: OFormat[ServicesSituationsParameters] = Json.format[ServicesSituationsParameters]
}
