/*
 * Builds a management unit from its aep_uge row with a hand-written combinator parser.
 */
package fr.belrabex.daeau.referentials.managementUnits.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A management unit or sub-unit (aep_uge) with its low-water period.
 */
case class ManagementUnit(managementCode: Long, id: Option[String], name: Option[String],
                          lowWaterStartDate: Option[DateTime], lowWaterEndDate: Option[DateTime])

object ManagementUnit {
  /**
   * codeuge is read as a plain Long and must be non-null, while the other four columns become None
   * on null. The select in AnormManagementUnitsDao names exactly these five columns.
   */
  val parser: RowParser[ManagementUnit] = get[Long]("codeuge") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
    get[Option[DateTime]]("datedebutetiage") ~ get[Option[DateTime]]("datefinetiage") map {
    case managementCode ~ id ~ name ~ lowWaterStartDate ~ lowWaterEndDate => ManagementUnit(managementCode, id, name, lowWaterStartDate, lowWaterEndDate)
  }
}
