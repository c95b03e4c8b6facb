package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import anorm.{Macro, RowParser}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A scenario of a PAR on one management unit (or sub-unit); statusCode 1 is a validated scenario.
 */
case class PARScenario(id: Long,
                       idPAR: Long,
                       name: Option[String],
                       statusCode: Option[Int],
                       managementCode: Long,
                       updateDate: Option[DateTime],
                       updateLogin: Option[String])

object PARScenario {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  implicit val format: OFormat[PARScenario] = Json.format[PARScenario]

  val parser: RowParser[PARScenario] =
    Macro.parser[PARScenario]("id", "idpar", "nom", "codestatut", "codeuge", "datemaj", "loginmaj")
}
