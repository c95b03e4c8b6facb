/*
 * Mirrors one agri_prel_volumes row as a case class of optional fields, with a Play JSON format.
 * DeclarationVolumesDao.insertVolumesWC writes every field. It turns the DateTime fields into
 * java.util.Date and uses the current time when updateDate is None.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.volume

import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A row of agri_prel_volumes: the asked, attributed and authorised volumes of a usage.
 */
case class DeclarationVolumes(idExploitation: Option[Long],
                              idInstallation: Option[Long],
                              year: Option[Int],
                              idSurvey: Option[Long],
                              askedVolume: Option[Double],
                              attributedVolume: Option[Double],
                              authorizedVolume: Option[Double],
                              attributionLogin: Option[String],
                              attributionDate: Option[DateTime],
                              authorizationLogin: Option[String],
                              authorizationDate: Option[DateTime],
                              comment: Option[String],
                              updateDate: Option[DateTime],
                              updateLogin: Option[String],
                              askedVolumeLowWater: Option[Double],
                              attributedVolumeLowWater: Option[Double],
                              authorizedVolumeLowWater: Option[Double],
                              idUsagePrevi: Option[Long])

object DeclarationVolumes {
  import fr.belrabex.utils.DateTimeFormatUtil._ // Do not remove, used

  /**
   * The macro needs JSON conversions for the DateTime fields, which the DateTimeFormatUtil import
   * brings into scope.
   */
  implicit val format: OFormat[DeclarationVolumes] = Json.format[DeclarationVolumes]
}
