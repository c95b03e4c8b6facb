/*
 * Pairs a declaration with its survey's name and year and with its point and volume totals. It is
 * parsed from one joined row and written as one flat JSON object.
 */
package fr.belrabex.daeau.agri_mobile.survey.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

/**
 * A declaration with its survey and the totals of its declared points and usages.
 */
case class DeclarationWithStats(declaration: DeclarationWithLinks,
                                surveyName: Option[String],
                                surveyYear: Option[Int],
                                nbPoints: Long,
                                requestedVolume: Option[Double],
                                authorizedVolume: Option[Double])

object DeclarationWithStats {
  /**
   * The declaration's fields are merged at the top level rather than nested, so idDeclaration sits
   * next to nbPoints. linkPoints, left None by the parser, is omitted.
   */
  implicit val writes: OWrites[DeclarationWithStats] = OWrites(d => Json.toJsObject(d.declaration) ++ Json.obj(
    "surveyName" -> d.surveyName, "surveyYear" -> d.surveyYear, "nbPoints" -> d.nbPoints,
    "requestedVolume" -> d.requestedVolume, "authorizedVolume" -> d.authorizedVolume))

  /**
   * Reuses the declaration parser on the same row, then reads the extra columns that the stats
   * query adds to d.*.
   */
  val parser: RowParser[DeclarationWithStats] = DeclarationWithLinks.parser ~ get[Option[String]]("libelle") ~ get[Option[Int]]("annee") ~
    get[Long]("nbpoints") ~ get[Option[Double]]("volumedemande") ~ get[Option[Double]]("volumeautorise") map {
    case declaration ~ surveyName ~ surveyYear ~ nbPoints ~ requestedVolume ~ authorizedVolume =>
      DeclarationWithStats(declaration, surveyName, surveyYear, nbPoints, requestedVolume, authorizedVolume)
  }
}
