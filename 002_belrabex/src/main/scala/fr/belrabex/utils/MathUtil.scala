/*
 * Rounding helpers that map NaN and infinities to zero.
 */
package fr.belrabex.utils

import scala.math.BigDecimal.RoundingMode

object MathUtil {
  def roundAt(precision: Int, value: Double): Double =
    // HALF_UP: at precision 2, 2.345 gives 2.35.
    if (value.isNaN || value.isInfinite) 0d else BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).toDouble

  def roundAt2(value: Double): Double = roundAt(2, value)

  def roundAt2(value: Option[Double]): Option[Double] = value.map(v => roundAt2(v))
}
