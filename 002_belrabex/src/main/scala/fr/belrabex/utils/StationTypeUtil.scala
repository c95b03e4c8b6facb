/*
 * Holds station-type names as constant lowercase strings.
 */
package fr.belrabex.utils

object StationTypeUtil {
  val QUALITY: String = "quality"
  val PIEZOMETRY: String = "piezometry"
}
