/*
 * A scenario with its rule links, returned by getScenario and taken by updateScenario. A linkRules
 * left out of the JSON keeps the stored links, while a list, even an empty one, replaces them.
 */
package fr.belrabex.daeau.agri_mobile.par.domain.scenario

import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class PARScenarioWithLinks(id: Long,
                                idPAR: Long,
                                name: Option[String],
                                statusCode: Option[Int],
                                managementCode: Long,
                                updateDate: Option[DateTime],
                                updateLogin: Option[String],
                                linkRules: Option[Seq[LinkScenarioRule]])

object PARScenarioWithLinks {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  implicit val format: OFormat[PARScenarioWithLinks] = Json.format[PARScenarioWithLinks]
}
