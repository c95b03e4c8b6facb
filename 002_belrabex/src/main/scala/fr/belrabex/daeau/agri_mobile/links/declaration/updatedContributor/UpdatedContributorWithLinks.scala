/*
 * Carries a contributor change as a case class with a Play JSON format and an anorm row parser
 * over agri_declarations_intervenants_maj. The parser requires the three id columns to be non-null
 * and reads every other column as optional. None fields are written back as null, and the apply
 * step's coalesce then keeps the contributor's current value for them.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

/**
 * A contributor as changed in an exploitation's declaration (agri_declarations_intervenants_maj),
 * to be copied to intervenants when the declaration is validated.
 */
case class UpdatedContributorWithLinks(idSurvey: Long,
                                       idExploitation: Long,
                                       idContributor: Long,
                                       name: Option[String],
                                       address: Option[String],
                                       cityCode: Option[String],
                                       postalCode: Option[String],
                                       phone: Option[String],
                                       email: Option[String])

object UpdatedContributorWithLinks {
  /**
   * JSON keys are the field names, such as idSurvey and cityCode, not the column names.
   */
  implicit val format: OFormat[UpdatedContributorWithLinks] = Json.format[UpdatedContributorWithLinks]

  val parser: RowParser[UpdatedContributorWithLinks] = {
    get[Long]("enqueteid") ~
      get[Long]("codeexploitation") ~
      get[Long]("codeintervenant") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("rue") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("codepostal") ~
      get[Option[String]]("telephone") ~
      get[Option[String]]("email") map {
      // The pattern binds the values in the order the columns are chained above.
      case idSurvey ~ idExploitation ~ idContributor ~ name ~ address ~ cityCode ~ postalCode ~ phone ~ email =>
        UpdatedContributorWithLinks(idSurvey, idExploitation, idContributor, name, address, cityCode, postalCode, phone, email)
    }
  }
}
