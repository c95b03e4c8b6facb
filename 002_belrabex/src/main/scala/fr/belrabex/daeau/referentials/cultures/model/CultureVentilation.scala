package fr.belrabex.daeau.referentials.cultures.model

import anorm.{Macro, RowParser}

/**
 * The share (0 to 1) of a culture's yearly volume that falls in the low-water period.
 */
case class CultureVentilation(idCulture: Long, lowWaterRate: Double)

object CultureVentilation {
  val parser: RowParser[CultureVentilation] = Macro.parser[CultureVentilation]("idculture", "partetiage")
}
