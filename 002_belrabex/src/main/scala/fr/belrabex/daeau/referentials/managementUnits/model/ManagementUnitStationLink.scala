package fr.belrabex.daeau.referentials.managementUnits.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A station linked to a management unit. stationType is 1 (piezometry), 2 (hydrometry) or
 * 4 (pluviometry); real and previ say whether it feeds the past and the forecast series, with
 * their weights.
 */
case class ManagementUnitStationLink(stationType: Int,
                                     stationId: Long,
                                     real: Option[Boolean],
                                     previ: Option[Boolean],
                                     coeffReal: Option[Double],
                                     coeffPrevi: Option[Double])

object ManagementUnitStationLink {
  val parser: RowParser[ManagementUnitStationLink] =
    get[Int]("typestation") ~ get[Long]("codestation") ~ get[Option[Boolean]]("reel") ~ get[Option[Boolean]]("previ") ~
      get[Option[Double]]("coeffreel") ~ get[Option[Double]]("coeffprevi") map {
      case stationType ~ stationId ~ real ~ previ ~ coeffReal ~ coeffPrevi =>
        ManagementUnitStationLink(stationType, stationId, real, previ, coeffReal, coeffPrevi)
    }
}
