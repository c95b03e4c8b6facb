package fr.belrabex.daeau.referentials.managementUnits.model

import anorm.{Macro, RowParser}

/**
 * The authorised volume (AUP) of a management unit from one year to another; an open bound counts for every year.
 */
case class ManagementUnitAUP(managementCode: Long, year: Option[Int], yearEnd: Option[Int], aup: Option[Double])

object ManagementUnitAUP {
  val parser: RowParser[ManagementUnitAUP] = Macro.parser[ManagementUnitAUP]("codeuge", "annee", "anneefin", "aup")
}
