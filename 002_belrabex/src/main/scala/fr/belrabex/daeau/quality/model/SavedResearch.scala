/*
 * Maps a saved search row and decodes its JSON filter column into SavedResearchFilters while
 * parsing.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.Json

case class SavedResearch(id: Option[Long],
                         title: String,
                         researchType: Option[Int],
                         jsonFilter: SavedResearchFilters,
                         login: Option[String],
                         updateLogin: Option[String],
                         updateDate: Option[DateTime])

object SavedResearch {
  /**
   * titre and filtre_json are the only columns read without Option, so a null in either fails the
   * row.
   */
  val parser: RowParser[SavedResearch] = (
    get[Option[Long]]("id") ~
      get[String]("titre") ~
      get[Option[Int]]("typerecherche") ~
      get[String]("filtre_json") ~
      get[Option[String]]("login") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj")
    ).map {
    case id ~ title ~ researchType ~ jsonFilter ~ login ~ updateLogin ~ updateDate =>
      // Json.parse throws on text that is not JSON, and as throws JsResultException when the JSON
      // does not fit SavedResearchFilters. A bad filtre_json value therefore raises an exception
      // instead of an Anorm parse error.
      SavedResearch(id, title, researchType, Json.parse(jsonFilter).as(SavedResearchFilters.format), login, updateLogin, updateDate)
  }
}
