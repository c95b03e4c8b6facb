/*
 * Holds the IPS indicator key as a shared string constant.
 */
package fr.belrabex.daeau.iaeau.constants

object IndicatorConstants {
  val IPS: String = "IPS"
}
