/*
 * A PAR with optional attached data, its JSON format and a parser for the eleven agri_pars
 * columns. The parser fills only the row fields. The surveys, scenarios and volumes stay None
 * until AnormPARDao.withLinksWC sets them.
 */
package fr.belrabex.daeau.agri_mobile.par.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{PARScenario, PARScenarioVolumes}
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A row of agri_pars with its surveys, scenarios and volumes; statusCode 3 is a PAR validated by the manager.
 */
case class PARWithLinks(id: Long,
                        name: Option[String],
                        year: Int,
                        statusCode: Option[Int],
                        description: Option[String],
                        tanks: Boolean,
                        periode: Int,
                        updateDate: Option[DateTime],
                        updateLogin: Option[String],
                        organism: Option[Long],
                        onlyDeclarationsCompleted: Option[Boolean],
                        linkSurveys: Option[Seq[LinkPARSurvey]] = None,
                        linkScenarios: Option[Seq[PARScenario]] = None,
                        linkVolumesUGE: Option[Seq[PARVolumeManagementUnit]] = None,
                        linkScenariosVolumesAllocated: Option[Seq[PARScenarioVolumes]] = None)

object PARWithLinks {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  /**
   * A linkSurveys left out of the JSON reads as None, which updatePAR takes as keeping the stored
   * links.
   */
  implicit val format: OFormat[PARWithLinks] = Json.format[PARWithLinks]

  /**
   * Columns are read by name, so select order does not matter, but each must be present. annee,
   * reservoirs and periode must be non-null or the row fails to parse.
   */
  val parser: RowParser[PARWithLinks] = get[Long]("id") ~ get[Option[String]]("nom") ~ get[Int]("annee") ~
    get[Option[Int]]("codestatut") ~ get[Option[String]]("description") ~ get[Boolean]("reservoirs") ~ get[Int]("periode") ~
    get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") ~ get[Option[Long]]("organisme") ~
    get[Option[Boolean]]("declarationscompletes") map {
    case id ~ name ~ year ~ statusCode ~ description ~ tanks ~ periode ~ updateDate ~ updateLogin ~ organism ~ onlyDeclarationsCompleted =>
      PARWithLinks(id, name, year, statusCode, description, tanks, periode, updateDate, updateLogin, organism, onlyDeclarationsCompleted)
  }
}
