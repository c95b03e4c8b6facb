/*
 * Holds one PAR record together with its computed volume and management-unit statistics, ready to
 * be sent as JSON. The secondary constructor builds it by copying every descriptive and link field
 * from a PARWithLinks and appending the seven statistic values. The companion object supplies the
 * play-json Format that serialises and parses the whole record.
 */
package domain.par

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.belrabex.daeau.agri_mobile.par.domain._
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{PARScenario, PARScenarioVolumes}
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Every statistic field is an Option, so a value that was not computed is carried as None rather
 * than as zero.
 */
case class PARWithStats (id : Long,
                         name : Option[String],
                         year : Int,
                         statusCode : Option[Int],
                         description : Option[String],
                         tanks : Boolean,
                         periode : Int,
                         updateDate : Option[DateTime],
                         updateLogin : Option[String],
                         organism: Option[Long],
                         linkSurveys : Option[Seq[LinkPARSurvey]],
                         linkScenarios : Option[Seq[PARScenario]],
                         linkVolumesUGE : Option[Seq[PARVolumeManagementUnit]],
                         linkScenariosVolumesAllocated : Option[Seq[PARScenarioVolumes]],
                         volume : Option[Double],
                         volumeLowWater : Option[Double],
                         volumeNotLowWater : Option[Double],
                         nbUG : Option[Long],
                         nbUGValidated : Option[Long],
                         volumeTotalUG : Option[Double],
                         volumeReserved : Option[Double]) {

  /**
   * The fourteen PAR fields are passed on positionally, so their order here must stay the same as
   * in the primary constructor's parameter list, or values of matching types would silently change
   * places.
   */
  def this(PAR : PARWithLinks, volume : Option[Double], volumeLowWater : Option[Double], volumeNotLowWater : Option[Double],
           nbUG : Option[Long], nbUGValidated : Option[Long], volumeTotalUG : Option[Double], volumeReserved : Option[Double]) {
    this(PAR.id, PAR.name, PAR.year, PAR.statusCode, PAR.description, PAR.tanks, PAR.periode, PAR.updateDate, PAR.updateLogin,
      PAR.organism, PAR.linkSurveys, PAR.linkScenarios, PAR.linkVolumesUGE, PAR.linkScenariosVolumesAllocated,
      volume, volumeLowWater, volumeNotLowWater, nbUG, nbUGValidated, volumeTotalUG, volumeReserved)
  }
}

object PARWithStats {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  /**
   * The macro derives reads and writes for every field, so a Format for each field type, including
   * DateTime and the linked sequences, must be resolvable in implicit scope at this point.
   */
  implicit val format: Format[PARWithStats] = Jsonx.formatCaseClass[PARWithStats]

}
