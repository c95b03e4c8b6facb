/*
 * Maps an agri_declarations row and its JSON form. The parser reads nine columns and leaves
 * linkPoints None, which AnormDeclarationDao fills afterwards.
 */
package fr.belrabex.daeau.agri_mobile.survey.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.DeclarationInstallation
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A row of agri_declarations with its declared points; linkPoints left out keeps the stored
 * points on update.
 */
case class DeclarationWithLinks(idDeclaration: Long,
                                idExploitation: Option[Long],
                                idSurvey: Option[Long],
                                lastStep: Option[Int],
                                comment: Option[String],
                                updateDate: Option[DateTime] = None,
                                updateLogin: Option[String] = None,
                                validationDate: Option[DateTime] = None,
                                validationLogin: Option[String] = None,
                                linkPoints: Option[Seq[DeclarationInstallation]] = None)

object DeclarationWithLinks {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  /**
   * The macro reads a missing Option field as None and omits None fields when writing, so a body
   * without linkPoints gives None.
   */
  implicit val format: OFormat[DeclarationWithLinks] = Json.format[DeclarationWithLinks]

  /**
   * Only id is required, and every other column is an Option, so nulls parse to None. Because
   * columns are read by name, the parser handles select * and also the wider rows parsed for
   * DeclarationWithStats.
   */
  val parser: RowParser[DeclarationWithLinks] = {
    get[Long]("id") ~
      get[Option[Long]]("codeexploitation") ~
      get[Option[Long]]("enqueteid") ~
      get[Option[Int]]("derniereetape") ~
      get[Option[String]]("commentaires") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datevalidation") ~
      get[Option[String]]("loginvalidation") map {
      case id ~ idExploitation ~ idSurvey ~ lastStep ~ comment ~ updateDate ~ updateLogin ~ validationDate ~ validationLogin =>
        DeclarationWithLinks(id, idExploitation, idSurvey, lastStep, comment, updateDate, updateLogin, validationDate, validationLogin)
    }
  }
}
