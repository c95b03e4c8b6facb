/*
 * Holds an agri_services row with its JSON format and row parser. Every field is an Option, so a
 * null in any column parses to None.
 */
package fr.belrabex.daeau.agri_mobile.referencial.service

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A service of agri_services, with its unit cost
 */
case class Service(id: Option[Long],
                   name: Option[String],
                   cost: Option[Double],
                   updateDate: Option[DateTime],
                   updateLogin: Option[String])

object Service {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  /**
   * Json.format needs an implicit format for the Joda DateTime field in scope, which the import
   * above supplies.
   */
  implicit val format: OFormat[Service] = Json.format[Service]

  val parser: RowParser[Service] = {
    get[Option[Long]]("id") ~
      get[Option[String]]("libelle") ~
      get[Option[Double]]("cout") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      case id ~ name ~ cost ~ updateDate ~ updateLogin => Service(id, name, cost, updateDate, updateLogin)
    }
  }
}
