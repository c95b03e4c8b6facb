/*
 * Declares the data access for qualitometers. It covers lookups by numeric id or by code string,
 * with or without links; inserts and updates; many listing shapes; small updates of contact, date
 * and location; and deletes. Most operations come in pairs: one without a Connection argument, and
 * a WC twin that takes an implicit Connection so it can run inside a caller's unit of work.
 * Listing methods return lighter row types such as QualitometerLight, QualitometerGeo or
 * QualitometerCode when the full record is not needed.
 */
package fr.belrabex.daeau.quality.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormQualitometerDao
import fr.belrabex.daeau.quality.domain.output.QualitometerStatOutput
import fr.belrabex.daeau.quality.domain.{QualitometerEDILABO, QualitometerLinks, QualitometerWithLinks}
import fr.belrabex.daeau.quality.model._
import fr.belrabex.daeau.station.domain.input.GetAllQueryParams

/**
 * Guice falls back to AnormQualitometerDao whenever no explicit binding exists for this trait.
 */
@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  def getBSSCode(id: Double): Option[String]
  def getIds(): Seq[Double]

  /**
   * get is overloaded by argument type: an Int looks up by id, and a String looks up by code as
   * described below.
   */
  def get(id: Int): Option[Qualitometer]
  def getWC(id: Int)(implicit c: Connection): Option[Qualitometer]
  /** By BSS code, else by internal reference. */
  def get(bss: String): Option[Qualitometer]
  def getWC(bss: String)(implicit c: Connection): Option[Qualitometer]

  /**
   * The same lookups as get, but the result carries the qualitometer's links.
   */
  def getWithLinks(id: Int): Option[QualitometerWithLinks]
  def getWithLinksWC(id: Int)(implicit c: Connection): Option[QualitometerWithLinks]
  def getWithLinks(bss: String): Option[QualitometerWithLinks]
  def getWithLinksWC(bss: String)(implicit c: Connection): Option[QualitometerWithLinks]

  /** Gives the rows written and the new id. */
  def insert(qualitometer: QualitometerWithLinks): Option[(Int, Double)]
  /**
   * WC twin of insert, with the tuple in the same order of rows and id.
   */
  def insertWC(qualitometer: QualitometerWithLinks)(implicit c: Connection): Option[(Int, Double)]
  def update(qualitometer: QualitometerWithLinks): Int
  def updateWC(qualitometer: QualitometerWithLinks)(implicit c: Connection): Int
  /**
   * Writes only the QualitometerLinks part, not the full record.
   */
  def updateLinks(qualito: QualitometerLinks): Int
  def updateLinksWC(qualito: QualitometerLinks)(implicit c: Connection): Int

  /**
   * The result is the id alone, not the record.
   */
  def getQualitometerIdByFileName(fileName: String): Option[Double]
  def getInternalReferenceByCode(id: String): Option[Qualitometer]
  /**
   * Takes both the station id and an intervenant code, and returns a reference string.
   */
  def getInternalReferenceByIntervenant(codequalitometre: Int, codeintervenant: Int): Option[String]
  def getInternalReference(id: Double): Option[String]

  def getAll(): Seq[Qualitometer]
  /**
   * The id list defaults to None. A bare getAll() call binds to the parameterless overload above,
   * because Scala prefers an alternative that needs no default argument.
   */
  def getAll(qualitometerIds: Option[Seq[Double]] = None): Seq[Qualitometer]
  /** The qualitometers the user may see. */
  def getAll(login: String): Seq[Qualitometer]
  /**
   * Ids here are Double, while getAllLight and getListSpecific take Int ids.
   */
  def getAllEDILABO(ids: Option[Seq[Double]] = None): Seq[QualitometerEDILABO]
  def getAllByCampaign(campaignCode: Double): Seq[Qualitometer]
  /**
   * Both arguments are optional. Each result pairs a QualitometerStat with a sequence of
   * StationContributor.
   */
  def getAllWithStatsWithParams(queryParams: Option[GetAllQueryParams] = None, allowedStations: Option[Seq[Int]] = None): Seq[QualitometerStatOutput]
  def getAllWithStats(ids: Option[Seq[Double]] = None): Seq[QualitometerStat]
  /**
   * queryParams has no default here, unlike in getAllWithStatsWithParams, so callers must pass it,
   * even as None.
   */
  def getAllLightWithParams(queryParams: Option[GetAllQueryParams], allowedStations: Option[Seq[Int]] = None): Seq[QualitometerLight]
  def getCodesFromCity(codeTown: String): Seq[QualitometerLight]
  def getAllLight(ids: Option[Seq[Int]] = None): Seq[QualitometerLight]
  /**
   * The ids argument has no default, so callers must pass None explicitly.
   */
  def getListSpecific(ids: Option[Seq[Int]]): Seq[QualitometerListSpecific]
  def getAllWithGeoOutputByIds(ids: Option[Seq[Double]] = None): Seq[QualitometerGeo]
  def getAllCodes(): Seq[QualitometerCode]
  def getAllTypes(): Seq[Double]
  def getByWaterShed(waterShedCode: Double): Seq[Qualitometer]

  /**
   * contactCode is an Option, so callers may pass None.
   */
  def updateContact(user: String, id: Double, contactCode: Option[Double]): Int
  def updateQualitometerDate(id: Double, user: String): Int
  /**
   * x, y and projection are passed together as one update, along with the user.
   */
  def updateLocalisation(user: String, id: Double, x: Double, y: Double, projection: Double): Int

  /** Deletes the qualitometer and its dependent rows; 1 when done, 0 when it failed. */
  def delete(id: Int, qualitometer: Qualitometer): Int
  /**
   * WC twin of delete on the caller's connection, with the same 1 or 0 result.
   */
  def deleteWC(id: Int, qualitometer: Qualitometer)(implicit c: Connection): Int

  def getAllOldOrNewBssCodes(): Seq[QualitometerCode]
  /** By internal reference, else by BSS code, else by BSS code padded with zeros. */
  def findStation(codeInterne: String, codebss: String): Option[Qualitometer]
}
