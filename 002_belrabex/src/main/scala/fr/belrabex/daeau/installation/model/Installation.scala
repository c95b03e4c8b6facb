/*
 * Maps an aep_installations row to Installation by column name. Only codeinstallation is required,
 * and a null there fails the row. The identifier, name and both management codes become None when
 * null. The parser's columns match the select list of AnormInstallationDao.getWC.
 */
package fr.belrabex.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A row of aep_installations: its management unit and sub-unit.
 */
case class Installation(id: Long, code: Option[String], name: Option[String], managementCode: Option[Long], subManagementCode: Option[Long])

object Installation {
  val parser: RowParser[Installation] = get[Long]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
    get[Option[Long]]("codeuge") ~ get[Option[Long]]("codesousuge") map {
    case id ~ code ~ name ~ managementCode ~ subManagementCode => Installation(id, code, name, managementCode, subManagementCode)
  }
}
