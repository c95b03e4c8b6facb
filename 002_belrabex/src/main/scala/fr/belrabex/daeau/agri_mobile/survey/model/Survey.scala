/*
 * Maps rows of agri_enquetes to Survey and gives Survey a Play JSON format. The parser reads each
 * column by name, so the query's column order does not matter. Only id is required, and a null
 * there fails the row; a null in any other column becomes None. The wildcard DateTimeFormatUtil
 * import supplies the DateTime format the JSON macro needs.
 */
package fr.belrabex.daeau.agri_mobile.survey.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A row of agri_enquetes, read by column name.
 */
case class Survey(idSurvey: Long,
                  name: Option[String],
                  year: Option[Int],
                  surveyType: Option[Int],
                  comment: Option[String],
                  updateDate: Option[DateTime],
                  updateLogin: Option[String])

object Survey {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  implicit val format: OFormat[Survey] = Json.format[Survey]

  val parser: RowParser[Survey] = {
    get[Long]("id") ~
      get[Option[String]]("libelle") ~
      get[Option[Int]]("annee") ~
      get[Option[Int]]("typeenquete") ~
      get[Option[String]]("commentaires") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      case idSurvey ~ name ~ year ~ surveyType ~ comment ~ updateDate ~ updateLogin =>
        Survey(idSurvey, name, year, surveyType, comment, updateDate, updateLogin)
    }
  }
}
