package fr.belrabex.daeau.materiel.domain.model.variousMateriel

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A situation of a material (mat_divers_situations): typesite 7 places a pump on a sampling point
 * (siteCode), typesite 8 a counter on a pump.
 */
case class VariousSituation(idVarious: Option[Int], siteType: Option[Int], siteCode: Option[Int], siteLabel: Option[String],
                            situationDate: Option[DateTime], situationEndDate: Option[DateTime])

object VariousSituation {
  val parser: RowParser[VariousSituation] = get[Option[Int]]("id") ~ get[Option[Int]]("typesite") ~ get[Option[Int]]("codesite") ~
    get[Option[String]]("libellesite") ~ get[Option[DateTime]]("datesituation") ~ get[Option[DateTime]]("datefinsituation") map {
    case idVarious ~ siteType ~ siteCode ~ siteLabel ~ situationDate ~ situationEndDate =>
      VariousSituation(idVarious, siteType, siteCode, siteLabel, situationDate, situationEndDate)
  }
}
