/*
 * Handles JSON messages by validating each one against a Reads declared in this class, querying
 * the territory statistics or drought-restriction DAOs, and returning the answer as a JSON string.
 * Every handler takes (message, headers, module, user), but only message is read. Validation
 * failures are folded into an error string instead of being thrown, so callers always get a String
 * back.
 */
package controllers

import javax.inject.Inject

import dao.TerritoryStatsDao
import domain.territory.TerritoryUgeParams
import fr.belrabex.daeau.agri_mobile.referencial.restrictions.{DroughtSectorRestriction, DroughtSectorsRestrictionsDao}
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsPath, Json, Reads}
import play.api.libs.functional.syntax._

class TerritoryController @Inject() (implicit database: Database,
                                     territoryStatsDao : TerritoryStatsDao,
                                     droughtSectorsRestrictionsDao: DroughtSectorsRestrictionsDao,
                                     logUtil: LogUtil) {

  /**
   * Both dates are parsed with the shared datetime pattern, so a date in any other format fails
   * validation rather than being coerced.
   */
  val dateAndTypeRead: Reads[(String, DateTime, Option[DateTime])] = (
    (JsPath \ "type").read[String] and
    (JsPath \ "date").read[DateTime](DateTimeFormatUtil.datetimeFormat) and
    (JsPath \ "endDate").readNullable[DateTime](DateTimeFormatUtil.datetimeFormat)
  ) tupled

  /**
   * Only "consumed" uses a date range. The other types use just the calendar year of date: a 2023
   * date with "asked" queries year 2023 and ignores endDate even when it is present.
   */
  def getVolumesSubManagementUnitByDate(message: play.api.libs.json.JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, DateTime, Option[DateTime])](dateAndTypeRead).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't valide date and volume type from path : ${error.toString}"),
      dateAndType => {
        val (volumeType, date, endDate) = dateAndType
        val year = date.getYear
        volumeType match {
          case "authorized" =>
            Json.toJson(territoryStatsDao.getAuthorizedVolumesManagementUnitsByYear(year)).toString
          case "consumed" =>
            // "consumed" needs endDate, and when it is absent a 400 error is returned without
            // querying.
            endDate match {
              case Some(endDate_) =>
                Json.toJson(territoryStatsDao.getConsumedVolumesManagementUnitsByDate(date, endDate_)).toString
              case None => ErrorUtil.getJsonError(logUtil, "Volume type consumed need 2 dates", 400)
            }
          case "asked" =>
            Json.toJson(territoryStatsDao.getAskedVolumesManagementUnitsByYear(year)).toString
          case "attributed" =>
            Json.toJson(territoryStatsDao.getAttributedVolumesManagementUnitsByYear(year)).toString
          case "irrigEfficiency" =>
            // placeholder result, not computed for this volume type
            Json.toJson(Seq("")).toString
          // Matching is exact, so a differently cased spelling such as "Authorized" also lands
          // here.
          case other => ErrorUtil.getJsonError(logUtil,
            s"Volume type should be one of (asked, attributed, authorized, consumed, irrigEfficiency), but is $other", 400)
        }
      }
    )
  }

  /**
   * Unlike dateAndTypeRead, this Reads makes endDate mandatory, so a message without it is
   * rejected at validation.
   */
  val dateAndUgeRead: Reads[(Long, DateTime, DateTime)] = (
    (JsPath \ "id").read[Long] and
    (JsPath \ "date").read[DateTime](DateTimeFormatUtil.datetimeFormat) and
    (JsPath \ "endDate").read[DateTime](DateTimeFormatUtil.datetimeFormat)
  ) tupled

  def getVolumesBySubManagementUnitByDate(message: play.api.libs.json.JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, DateTime, DateTime)](dateAndUgeRead).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't valide date and volume type from path : ${error.toString}"),
      uge => {
        // The tuple order is id, start date, end date, as read by dateAndUgeRead.
        val ugeVolumes = territoryStatsDao.getVolumesBySubManagementUnitByDate(uge._1, uge._2, uge._3)

        // Only the volume field of each of the four groups is exposed. The key is spelled
        // "authorisedVolume" although the DAO field is authorizedVolumes, so clients must use the
        // key as written.
        Json.obj(
          "askedVolume" -> ugeVolumes.askedVolumes.volume,
          "attributedVolume" -> ugeVolumes.attributedVolumes.volume,
          "authorisedVolume" -> ugeVolumes.authorizedVolumes.volume,
          "consumedVolume" -> ugeVolumes.consumedVolumes.volume
        ).toString
      }
    )
  }

  val dateAndUgeWithParamsRead: Reads[(Long, DateTime, DateTime, TerritoryUgeParams)] = (
    (JsPath \ "id").read[Long] and
    (JsPath \ "date").read[DateTime](DateTimeFormatUtil.datetimeFormat) and
    (JsPath \ "endDate").read[DateTime](DateTimeFormatUtil.datetimeFormat) and
    (JsPath \ "params").read[TerritoryUgeParams] 
  ) tupled

  def getUgeAllVolumesByDate(message: play.api.libs.json.JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, DateTime, DateTime, TerritoryUgeParams)](dateAndUgeWithParamsRead).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't valide date and volume type from path : ${error.toString}"),
      ugeAndDate => {
        // All four volume collections are fetched on every request, whatever params.volumesShow
        // holds.
        val (pointsVolumes, usagesVolumes, samplersVolumes, citiesVolumes) =
          territoryStatsDao.getUgeAllVolumesStatsByDate(ugeAndDate._1, ugeAndDate._2, ugeAndDate._3)

        // Only the exact string "irrigEfficiency" adds the irrigDatas key. That value is computed
        // from the start date's year and params.scenarioYear, so endDate plays no part in it.
        if(ugeAndDate._4.volumesShow == "irrigEfficiency") {
          val irrigData = territoryStatsDao.getIrrigEfficiencyByUGE(ugeAndDate._1, ugeAndDate._2.getYear, ugeAndDate._4.scenarioYear)
          Json.obj(
            "pointsVolumes" -> pointsVolumes,
            "usagesVolumes" -> usagesVolumes,
            "samplersVolumes" -> samplersVolumes,
            "citiesVolumes" -> citiesVolumes,
            "irrigDatas" -> irrigData
          ).toString
        } else
          Json.obj(
            "pointsVolumes" -> pointsVolumes,
            "usagesVolumes" -> usagesVolumes,
            "samplersVolumes" -> samplersVolumes,
            "citiesVolumes" -> citiesVolumes
          ).toString
      }
    )
  }

  def getAllDroughtSectorsRestrictions(message: play.api.libs.json.JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(droughtSectorsRestrictionsDao.getAllDroughtSectorsRestrictions()).toString()
  }

  def updateDroughtSectorsRestrictions(message: play.api.libs.json.JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The whole array must validate, so one malformed element rejects the entire update and the
    // DAO is never called.
    message.validate[Seq[DroughtSectorRestriction]].fold(
      error => {
        logUtil.error("Error validate Json to update drought sectors restrictions :\n" + JsError.toJson(error).toString())
        // This failure path builds its own error object instead of going through ErrorUtil, so its
        // shape differs from the other handlers' errors.
        Json.obj("error" -> 400).toString()
      },
      droughtSectorsRestrictions => {
        val result = droughtSectorsRestrictionsDao.updateDroughtSectorsRestrictions(droughtSectorsRestrictions)
        // insert and delete are always reported as 0; only the update count comes from the DAO.
        Json.obj("update" -> result, "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

}
