/*
 * String constants; the two habilitation values equal their own names.
 */
package fr.belrabex.daeau.user.constant

object HabilitationConstants {
  val QUALITO_FORBIDEN: String = "QUALITO_FORBIDEN"
  val QUALITO_ALL: String = "QUALITO_ALL"
  val TYPE_STATION_QUALITO: String = "QUALITO"
}
