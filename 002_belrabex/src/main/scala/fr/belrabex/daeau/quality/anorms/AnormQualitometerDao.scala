/*
 * Data access for water-quality stations stored in the qualitometres table, written with Anorm
 * over a Play Database. Most public methods open a connection or transaction and hand it to a
 * matching *WC method, which takes an implicit Connection so callers can run several steps inside
 * one transaction. A station read by id or code can be enriched with about twenty kinds of linked
 * data, each fetched through its own injected link DAO under station type QUALITY; insert and
 * update write the station row and then pass the same links back to those DAOs on the same
 * connection. Listing methods share one convention for optional id filters, several join
 * per-station operation statistics, and deletion clears dependent tables inside a savepoint.
 */
package fr.belrabex.daeau.quality.anorms

import java.sql.{Connection, Savepoint}

import anorm.SqlParser.scalar
import anorm._
import fr.belrabex.daeau.quality.domain.{QualitometerEDILABO, QualitometerLinks, QualitometerWithLinks}
import fr.belrabex.daeau.quality.domain.output.QualitometerStatOutput
import fr.belrabex.daeau.quality.domain.output.QualitometerStatOutput._
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.daeau.quality.model.{Qualitometer, _}
import fr.belrabex.utils.StringUtil._
import fr.belrabex.daeau.station.domain.input.GetAllQueryParams
import fr.belrabex.daeau.station.links.accessibilities.StationAccessibilitiesDao
import fr.belrabex.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.belrabex.daeau.station.links.aquifer.StationAquiferDao
import fr.belrabex.daeau.station.links.arrangements.StationArrangementDao
import fr.belrabex.daeau.station.links.casings.StationCasingDao
import fr.belrabex.daeau.station.links.contacts.StationContactsDao
import fr.belrabex.daeau.station.links.contributor.StationContributorDao
import fr.belrabex.daeau.station.links.functions.StationFunctionDao
import fr.belrabex.daeau.station.links.geo.StationGeoDataDao
import fr.belrabex.daeau.station.links.hydroEntity.StationHydroEntityDao
import fr.belrabex.daeau.station.links.landmark.StationLandmarkDao
import fr.belrabex.daeau.station.links.lithologicType.StationLithologicTypeDao
import fr.belrabex.daeau.station.links.lithology.StationLithologyDao
import fr.belrabex.daeau.station.links.locations.StationLocationDao
import fr.belrabex.daeau.station.links.measureMethod.StationMeasureMethodDao
import fr.belrabex.daeau.station.links.network.StationNetworkDao
import fr.belrabex.daeau.station.links.samplePoints.StationSamplePointsDao
import fr.belrabex.daeau.station.links.usages.StationUsageDao
import fr.belrabex.daeau.station.links.watermass.StationWatermassDao
import fr.belrabex.daeau.station.links.work.StationWorkDao
import fr.belrabex.daeau.user.constant.HabilitationConstants
import fr.belrabex.daeau.user.itf.{UserDao, UserHabilitationDao, UserStationDao}
import fr.belrabex.daeau.user.model.{User, UserHabilitation}
import fr.belrabex.rabbitmq.api.constant.SSERouting
import fr.belrabex.rabbitmq.util.{LogUtil, SSEUtil}
import fr.belrabex.utils.{AnormStationUtilDao, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database
import utils.AbstractDao

import javax.inject.Inject

/**
 * Every dependency is an implicit constructor parameter, so the Database and the link DAOs are
 * available to the methods below without being passed by hand. Each station link DAO is called
 * with StationTypeUtil.QUALITY and a station id, so the same link tables serve this station type.
 */
class AnormQualitometerDao @Inject() (implicit database : Database, logUtil : LogUtil, userDao: UserDao,
                                      userHabilitationDao: UserHabilitationDao, userStationDao: UserStationDao,
                                      stationWorkDao: StationWorkDao, stationContributorDao: StationContributorDao,
                                      stationAltimetrySystemDao: StationAltimetrySystemDao,
                                      stationLandmarkDao: StationLandmarkDao, stationNetworkDao: StationNetworkDao,
                                      stationMeasureMethodDao: StationMeasureMethodDao,
                                      stationWatermassDao: StationWatermassDao, stationLithologyDao: StationLithologyDao,
                                      stationLithologicTypeDao: StationLithologicTypeDao, stationCasingDao: StationCasingDao,
                                      stationFunctionDao: StationFunctionDao, stationUsageDao: StationUsageDao,
                                      stationArrangementDao: StationArrangementDao, stationAccessibilitiesDao: StationAccessibilitiesDao,
                                      stationGeoDataDao: StationGeoDataDao, stationContactsDao: StationContactsDao,
                                      stationLocationDao: StationLocationDao, stationAquiferDao: StationAquiferDao,
                                      stationHydroEntityDao: StationHydroEntityDao, stationSamplePointsDao: StationSamplePointsDao,
                                      sseUtil : SSEUtil) extends QualitometerDao {

  /**
   * Returns None when no station has this id; Anorm's singleOpt throws when more than one row
   * comes back.
   */
  override def getBSSCode(id : Double) : Option[String] = database.withConnection { implicit c =>
    SQL"select codebss from qualitometres where codequalitometre = $id".as(scalar[String].singleOpt)
  }

  /**
   * Lists every station id with no filter or ordering.
   */
  override def getIds(): Seq[Double] = database.withConnection { implicit c =>
    SQL"select codequalitometre FROM qualitometres".as(scalar[Double] *)
  }

  /**
   * Opens its own connection and delegates to getWC, so the same lookup can also run on a caller's
   * connection.
   */
  override def get(id: Int): Option[Qualitometer] = database.withConnection { implicit c =>
    getWC(id)
  }

  /**
   * The id is bound under the name codequalitometre, the same column name given to
   * AbstractDao.findBy, so the parameter name and that argument must stay in step.
   */
  override def getWC(id: Int)(implicit c: Connection): Option[Qualitometer] = {
      SQL(AbstractDao.findBy("qualitometres", "codequalitometre"))
        .on('codequalitometre -> id)
        .as(Qualitometer.parser.singleOpt)
  }

  override def get(bss : String) : Option[Qualitometer] = database.withConnection { implicit c =>
    getWC(bss)
  }

  /**
   * An exact codebss match wins; only when none is found is the code tried as an internal
   * reference held by a contributor link.
   */
  override def getWC(bss : String)(implicit c: Connection) : Option[Qualitometer] = {
    val qualito = SQL"SELECT * FROM qualitometres WHERE codebss=$bss".as(Qualitometer.parser.singleOpt)
    if (qualito.isDefined)
      qualito
    else {
      // This fallback takes its own connection from database rather than using c.
      getInternalReferenceByCode(bss)
    }
  }

  /**
   * A transaction is used so that the station read and all of its link reads share one connection.
   */
  override def getWithLinks(id: Int): Option[QualitometerWithLinks] = database.withTransaction { implicit c =>
    getWithLinksWC(id)
  }

  override def getWithLinksWC(id: Int)(implicit c: Connection): Option[QualitometerWithLinks] = {
    // When the station is not found the result is None and no link DAO is queried.
    this.getWC(id).map(qualito => {getQualitoWithLinks(qualito)(c)})
  }

  override def getWithLinks(bss : String): Option[QualitometerWithLinks] = database.withTransaction { implicit c =>
    getWithLinksWC(bss)
  }

  override def getWithLinksWC(bss : String)(implicit c: Connection): Option[QualitometerWithLinks] = {
    this.getWC(bss).map(qualito => {getQualitoWithLinks(qualito)(c)})
  }

  /**
   * Each link set is wrapped in Some even when it is empty, because updateLinksWC treats None as
   * "leave this link type alone" and Some as "write this set"; a read result fed back to an update
   * therefore rewrites every link type. The work link comes back as a single optional value and is
   * turned into a sequence of zero or one element.
   */
  private def getQualitoWithLinks(qualito : Qualitometer)(implicit c: Connection) : QualitometerWithLinks = {
    QualitometerWithLinks(qualito, QualitometerLinks(
      qualito.id, Some(stationWorkDao.getWorkLinkWC(StationTypeUtil.QUALITY, qualito.id)(c).toSeq),
      Some(stationContributorDao.getContributorLinksWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationAltimetrySystemDao.getAltimetrySystemsWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationLandmarkDao.getLandmarksWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationNetworkDao.getNetworksWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationMeasureMethodDao.getMeasureMethodsWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationWatermassDao.getWatermassesWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationLithologyDao.getLithologiesWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationLithologicTypeDao.getLithologicTypesWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationCasingDao.getCasingsWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationFunctionDao.getFunctionsWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationUsageDao.getUsagesWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationArrangementDao.getArrangementsWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationAccessibilitiesDao.getAccessibilitiesWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationGeoDataDao.getGeoDataWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationContactsDao.getStationContactsWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationLocationDao.getLocationsWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationAquiferDao.getStationAquifersWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationHydroEntityDao.getHydroEntitiesWC(StationTypeUtil.QUALITY, qualito.id)(c)),
      Some(stationSamplePointsDao.getSamplePointsWC(StationTypeUtil.QUALITY, qualito.id)(c))
    ))
  }
  /**
   * The broadcast is sent only after withTransaction has returned, that is after commit; if
   * insertWC throws, the exception leaves before any refresh event is published.
   */
  override def insert(qualitometer : QualitometerWithLinks) : Option[(Int, Double)] = {
    val res = database.withTransaction { implicit c =>
      insertWC(qualitometer)
    }
    sseUtil.broadcast(SSERouting.SSE_QUALITO_REFRESH, "")
    res
  }
  override def insertWC(qualitometer: QualitometerWithLinks)(implicit c: Connection): Option[(Int, Double)] = {
    // The new id is one above the current maximum; coalesce gives 1 for an empty table, and
    // getOrElse covers the case of no row. For example, with a highest id of 57 the new station
    // gets 58.
    val id = SQL("SELECT coalesce(max(codequalitometre)+1, 1) FROM qualitometres").as(scalar[Double].singleOpt).getOrElse(1d)
    // Spaces are removed from the code before it is stored, so "BSS 001 X" is saved as "BSS001X".
    val newCodeBss = qualitometer.code.map(code => code.replace(" ", ""))

    // Every column in this list has a matching named parameter in the on call below, so a column
    // added to one place must be added to the other. A missing station type is stored as "0", and
    // the update date is always the current time.
    val sql: SimpleSql[Row] =
      SQL(
        AbstractDao.insert("qualitometres", List("codequalitometre", "codebss", "nom", "codenature", "datecreation",
          "datefermeture", "x", "y", "typeprojection", "altitude", "commentaires", "codecommune", "designation",
          "prof_debut", "prof_fin", "prof_recommandee", "finalite", "type_qualitometre", "typepointeau", "adresse",
          "modegisement", "codeetat", "localisation", "codecontact", "typestation", "her_niveau1", "her_niveau2",
          "code_hydro", "rang_strahler", "valeur_strahler", "type_fr", "canal", "niveautypologiquetheo", "pk",
          "bassinversant_superficie", "codebassinversant", "codebassinversant2", "codebassinversant3",
          "codebassinversant4", "pente", "codequalite", "coderepresentativite", "confidentiel", "codepays",
          "codequalitointer", "riviere", "loginmaj", "datemaj", "classecalcium", "codepiscicole", "nbtournees",
          "codecommunedeclaration", "jobexecutionid"))
      ).on('codequalitometre -> id,
        'codebss -> newCodeBss,
        'nom -> qualitometer.name,
        'codenature -> qualitometer.nature,
        'datecreation -> qualitometer.creation.map(_.toDate),
        'datefermeture -> qualitometer.close.map(_.toDate),
        'x -> qualitometer.x,
        'y -> qualitometer.y,
        'typeprojection -> qualitometer.projection,
        'altitude -> qualitometer.altitude,
        'commentaires -> qualitometer.comment,
        'codecommune -> qualitometer.townCode,
        'designation -> qualitometer.designation,
        'prof_debut -> qualitometer.startDepth,
        'prof_fin -> qualitometer.endDepth,
        'prof_recommandee -> qualitometer.recommendDepth,
        'finalite -> qualitometer.finality,
        'type_qualitometre -> qualitometer.qualitometerType,
        'typepointeau -> qualitometer.waterSourceType,
        'adresse -> qualitometer.address,
        'modegisement -> qualitometer.fieldMode,
        'codeetat -> qualitometer.stateCode,
        'localisation -> qualitometer.location,
        'codecontact -> qualitometer.contactCode,
        'typestation -> qualitometer.stationType.getOrElse("0"),
        'her_niveau1 -> qualitometer.her1,
        'her_niveau2 -> qualitometer.her2,
        'code_hydro -> qualitometer.hydroCode,
        'rang_strahler -> qualitometer.strahlerRank,
        'valeur_strahler -> qualitometer.strahlerValue,
        'type_fr -> qualitometer.frType,
        'canal -> qualitometer.canal,
        'niveautypologiquetheo -> qualitometer.niveautypologiquetheo,
        'pk -> qualitometer.pk,
        'bassinversant_superficie -> qualitometer.watershedSurfaceArea,
        'codebassinversant -> qualitometer.watershed,
        'codebassinversant2 -> qualitometer.watershed2,
        'codebassinversant3 -> qualitometer.watershed3,
        'codebassinversant4 -> qualitometer.watershed4,
        'pente -> qualitometer.slope,
        'codequalite -> qualitometer.qualityCode,
        'coderepresentativite -> qualitometer.representativenessCode,
        'confidentiel -> qualitometer.confidential,
        'codepays -> qualitometer.countryCode,
        'codequalitointer -> qualitometer.qualitointerCode,
        'riviere -> qualitometer.river,
        'loginmaj -> qualitometer.updateLogin,
        'datemaj -> new DateTime().toDate,
        'classecalcium -> qualitometer.calciumClass,
        'codepiscicole -> qualitometer.fishCode,
        'nbtournees -> qualitometer.previsionalVisitNumber,
        'codecommunedeclaration -> qualitometer.declarationTownCode,
        'jobexecutionid -> qualitometer.jobExecutionId
      )
    // The result adds the one inserted row to the counts returned by the link writes; for example
    // one station row plus three link rows gives 4. The links are written with the newly computed
    // id copied onto the object, because the incoming id is not used for the insert.
    val result: Int = sql.executeUpdate() + updateLinksWC(qualitometer.copy(id = Some(id)).getLinks)(c)
    Some((result, id))
  }

  override def update(qualitometer: QualitometerWithLinks) : Int = database.withTransaction { implicit c =>
    updateWC(qualitometer)
  }

  /**
   * The codebss, the id and jobexecutionid are not changed by this update. Here stationType is
   * bound as given, so None writes NULL instead of the "0" used by insertWC. The WHERE clause
   * calls id.get, which throws NoSuchElementException when the station has no id. The result is
   * the row count plus the sum from updateLinksWC.
   */
  override def updateWC(qualitometer: QualitometerWithLinks)(implicit c: Connection) : Int = {
    SQL"""UPDATE qualitometres SET
           nom = ${qualitometer.name},
           codenature = ${qualitometer.nature},
           datecreation = ${qualitometer.creation.map(_.toDate)},
           datefermeture = ${qualitometer.close.map(_.toDate)},
           x = ${qualitometer.x},
           y = ${qualitometer.y},
           typeprojection = ${qualitometer.projection},
           altitude = ${qualitometer.altitude},
           commentaires = ${qualitometer.comment},
           codecommune = ${qualitometer.townCode},
           designation = ${qualitometer.designation},
           prof_debut = ${qualitometer.startDepth},
           prof_fin = ${qualitometer.endDepth},
           prof_recommandee = ${qualitometer.recommendDepth},
           finalite = ${qualitometer.finality},
           type_qualitometre = ${qualitometer.qualitometerType},
           typepointeau = ${qualitometer.waterSourceType},
           adresse = ${qualitometer.address},
           modegisement = ${qualitometer.fieldMode},
           codeetat = ${qualitometer.stateCode},
           localisation = ${qualitometer.location},
           codecontact = ${qualitometer.contactCode},
           typestation = ${qualitometer.stationType},
           her_niveau1 = ${qualitometer.her1},
           her_niveau2 = ${qualitometer.her2},
           code_hydro = ${qualitometer.hydroCode},
           rang_strahler = ${qualitometer.strahlerRank},
           valeur_strahler = ${qualitometer.strahlerValue},
           type_fr = ${qualitometer.frType},
           canal = ${qualitometer.canal},
           niveautypologiquetheo = ${qualitometer.niveautypologiquetheo},
           pk = ${qualitometer.pk},
           bassinversant_superficie = ${qualitometer.watershedSurfaceArea},
           codebassinversant = ${qualitometer.watershed},
           codebassinversant2 = ${qualitometer.watershed2},
           codebassinversant3 = ${qualitometer.watershed3},
           codebassinversant4 = ${qualitometer.watershed4},
           pente = ${qualitometer.slope},
           codequalite = ${qualitometer.qualityCode},
           coderepresentativite = ${qualitometer.representativenessCode},
           confidentiel = ${qualitometer.confidential},
           codepays = ${qualitometer.countryCode},
           codequalitointer = ${qualitometer.qualitointerCode},
           riviere = ${qualitometer.river},
           loginmaj = ${qualitometer.updateLogin},
           datemaj = ${new DateTime().toDate},
           classecalcium = ${qualitometer.calciumClass},
           codepiscicole = ${qualitometer.fishCode},
           nbtournees = ${qualitometer.previsionalVisitNumber},
           codecommunedeclaration = ${qualitometer.declarationTownCode}
        WHERE codequalitometre = ${qualitometer.id.get}""".executeUpdate() + updateLinksWC(qualitometer.getLinks)(c)
  }

  /**
   * Writes only the links, inside a single transaction.
   */
  override def updateLinks(qualito: QualitometerLinks) : Int = database.withTransaction { implicit c =>
    updateLinksWC(qualito)
  }

  /**
   * Each link field is an Option: None skips that link type entirely and Some hands the whole set
   * to the matching DAO. flatten drops the skipped ones and sum adds the counts. For example, two
   * contributor rows and one network row with everything else None gives 3. The work link passes
   * only the head of its sequence, the altimetry and landmark setters return tuples of which only
   * the first element is counted, and idStation is truncated to Int.
   */
  override def updateLinksWC(qualito: QualitometerLinks)(implicit c: Connection) : Int = {
    Seq(
      qualito.link_work.map(links => stationWorkDao.setWorkLinkWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links.headOption)(c)),
      qualito.link_contributors.map(links => stationContributorDao.setContributorLinksWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_altimetrySystems.map(links => stationAltimetrySystemDao.setAltimetrySystemsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)._1),
      qualito.link_landmarks.map(links => stationLandmarkDao.setLandmarksWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)._1),
      qualito.link_networks.map(links => stationNetworkDao.setNetworksWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_measureMethod.map(links => stationMeasureMethodDao.setMeasureMethodsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_watermasses.map(links => stationWatermassDao.setWatermassesWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_lithology.map(links => stationLithologyDao.setLithologiesWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_lithologicType.map(links => stationLithologicTypeDao.setLithologicTypesWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_casings.map(links => stationCasingDao.setCasingsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_functions.map(links => stationFunctionDao.setFunctionsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_usages.map(links => stationUsageDao.setUsagesWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_arrangements.map(links => stationArrangementDao.setArrangementsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_accessibilities.map(links => stationAccessibilitiesDao.setAccessibilitiesWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_geo.map(links => stationGeoDataDao.setGeoDataWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_contacts.map(links => stationContactsDao.setStationContactsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_locations.map(links => stationLocationDao.setLocationsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_aquifers.map(links => stationAquiferDao.setStationAquifersWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_hydroEntity.map(links => stationHydroEntityDao.setHydroEntitiesWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c)),
      qualito.link_samplePoints.map(links => stationSamplePointsDao.setSamplePointsWC(StationTypeUtil.QUALITY, qualito.idStation.toInt, links)(c))
    ).flatten.sum
  }

  /**
   * The PostgreSQL ~ operator treats each stored codebss as a regular expression matched against
   * the file name, so "export_BSS001X.csv" finds the station whose codebss is "BSS001X". Empty
   * codes are excluded because an empty pattern matches every name. When several codes match,
   * singleOpt throws.
   */
  override def getQualitometerIdByFileName(fileName: String) : Option[Double] = database.withConnection { implicit c =>
    SQL"""
      select codequalitometre
      from qualitometres
      where $fileName ~ codebss
        and codebss != ''
       """.as(scalar[Double].singleOpt)
  }

  /**
   * A station can be linked several times to contributor rows with the same internal reference,
   * and distinct collapses those duplicates into one row. If the reference leads to two different
   * stations, singleOpt throws.
   */
  override def getInternalReferenceByCode(id: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"""
            select distinct(q.*)
            from qualitometres q,
                 lien_qualito_intervenants lqi
            where referenceInterne = $id
              and lqi.codequalitometre = q.codequalitometre
       """.as(Qualitometer.parser.singleOpt)
  }

  /**
   * Returns the internal reference that one given contributor holds for one given station, or None
   * when there is no such link.
   */
  override def getInternalReferenceByIntervenant(codequalitometre: Int, codeintervenant: Int): Option[String] = database.withConnection { implicit c =>
    SQL"""
      select lqi.referenceinterne from qualitometres q, lien_qualito_intervenants lqi where q.codequalitometre =$codequalitometre and lqi.codequalitometre =q.codequalitometre and codeintervenant=$codeintervenant
       """.as(scalar[String].singleOpt)
  }

  /**
   * The filter on intervenants.nom rejects the rows with no matching contributor, so the left join
   * behaves like an inner join. The name is compared in lower case, so the stored casing does not
   * matter.
   */
  override def getInternalReference(id: Double): Option[String] = database.withConnection { implicit c =>
    SQL"""
      select referenceinterne
      from lien_qualito_intervenants
        left join intervenants on intervenants.codeintervenant = lien_qualito_intervenants.codeintervenant
      where lower(intervenants.nom) = 'facebook' and codequalitometre=$id
       """.as(scalar[String].singleOpt)
  }
  /**
   * Returns every station with no filter.
   */
  override def getAll() : Seq[Qualitometer] = database.withConnection { implicit c =>
    SQL("select * from qualitometres")
      .as(Qualitometer.parser *)
  }

  /**
   * The filter has three cases: None returns every station, Some of an empty list returns an empty
   * result without querying, and Some(ids) restricts to those ids. The #$ interpolation splices
   * raw text rather than binding it, so the id list is rendered to SQL by inListDouble.
   */
  override def getAll(qualitometerIds: Option[Seq[Double]] = None): Seq[Qualitometer] = {
    if (qualitometerIds.isDefined && qualitometerIds.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        val request =
          if (qualitometerIds.isEmpty) {
            ""
          } else {
            "where codequalitometre in (" + inListDouble(qualitometerIds.get) + ")"
          }
        SQL"select * from qualitometres #$request".as(Qualitometer.parser *)
      }
    }
  }

  /**
   * Uses the same filter rules as getAll. The left join keeps stations that have no commune, with
   * a null commune name, and codification is always returned as the constant 0.
   */
  override def getAllEDILABO(ids: Option[Seq[Double]] = None): Seq[QualitometerEDILABO] = {
    if (ids.isDefined && ids.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        val request =
          if (ids.isEmpty) {
            ""
          } else {
            "where codequalitometre in (" + inListDouble(ids.get) + ")"
          }
        SQL"""select codequalitometre,
                codebss,
                qualitometres.nom,
                qualitometres.x,
                qualitometres.y,
                qualitometres.typeprojection,
                communes.nom as nomcommune,
                designation,
                localisation,
                qualitometres.codecommune,
                0 as codification
              from qualitometres
                left join communes on qualitometres.codecommune = communes.codecommune
                #$request"""
          .as(QualitometerEDILABO.parser *)
      }
    }
  }

  /**
   * userDao.get(login).get throws when the login is unknown. An admin flag of "1" returns every
   * station. Otherwise the forbidden habilitation is checked before the all-stations one, so a
   * user holding both sees nothing. Every other user sees only the stations assigned to them, and
   * an empty assignment yields an empty list through getAll(Some(empty)).
   */
  override def getAll(login : String) : Seq[Qualitometer] = database.withConnection { implicit c =>
    val user: User = userDao.get(login).get
    val habilitations: Seq[UserHabilitation] = userHabilitationDao.getAll(login)

    if (user.isAdmin.isDefined && user.isAdmin.get == "1") {
      getAll()
    } else if (habilitations.exists(e => e.habilitation == HabilitationConstants.QUALITO_FORBIDEN)) {
      Seq()
    } else if (habilitations.exists(e => e.habilitation == HabilitationConstants.QUALITO_ALL)) {
      getAll()
    } else {

      val qualitometerIds = userStationDao.get(login, HabilitationConstants.TYPE_STATION_QUALITO).
        map(s => s.stationCode.toDouble)

      getAll(Some(qualitometerIds))
    }
  }

  /**
   * Rows are driven by campagnes_sites, with each site code of the campaign joined to a station.
   */
  override def getAllByCampaign(campaignCode: Double): Seq[Qualitometer] = database.withConnection { implicit c =>
    SQL"""
         select qualitometres.*
         from campagnes_sites as cs left join qualitometres on codesite = codequalitometre
         where codecampagne = $campaignCode
    """.as(Qualitometer.parser *)
  }

  /**
   * allowedStations follows the usual rule: None means no restriction and Some(empty) returns
   * nothing. The ostat subquery reduces qualitometres_points_operations to one row per station
   * holding the earliest and latest datedebut and the number of operations; the left join keeps
   * stations with no operations, with nulls in those columns.
   */
  override def getAllWithStatsWithParams(queryParams: Option[GetAllQueryParams] = None, allowedStations: Option[Seq[Int]] = None) : Seq[QualitometerStatOutput] = {
    if (allowedStations.isDefined && allowedStations.get.isEmpty) {
      Seq()
    } else {
      database.withTransaction { implicit c =>
        val qualitometerStats : Seq[QualitometerStat] = queryParams match {
          case Some(queryParams) =>
            // An explicit list of q columns is selected here because the search clause may join
            // communes, and this keeps that table's columns out of the rows parsed by
            // QualitometerStat.
            val allCol = "q.codequalitometre, q.codebss, q.nom, q.codenature, q.datecreation, q.datefermeture, " +
              "q.x, q.y, q.typeprojection, q.altitude, q.commentaires, q.codecommune, q.codecontact, q.designation, " +
              "q.codecontact, q.localisation, q.prof_debut, q.prof_fin, q.prof_recommandee, q.finalite, " +
              "q.type_qualitometre, q.typepointeau, q.typestation, q.bassinversant_superficie, q.her_niveau1, " +
              "q.code_hydro, q.rang_strahler, q.type_fr, q.canal, q.niveautypologiquetheo, q.pk, q.codebassinversant, " +
              "q.codebassinversant2, q.adresse, q.codebassinversant3, q.codebassinversant4, q.pente, q.modegisement, " +
              "q.codeetat, q.codequalite, q.coderepresentativite, q.confidentiel, q.codepays, q.codequalitointer," +
              " q.valeur_strahler, q.her_niveau2, q.riviere, q.jobexecutionid, q.loginmaj, q.datemaj, q.classecalcium," +
              " q.codepiscicole, q.nbtournees, q.codecommunedeclaration"
            // Single quotes are doubled before the term is placed inside literals, so "l'eau"
            // becomes LIKE '%l''eau%'. A station matches if the term appears in its commune name
            // or its own name (both passed through normalize on each side), in its codebss
            // ignoring case, or in its id cast to text. With no search term the clause is empty
            // and no join is added.
            val requestSearch = queryParams.search.fold("")(search => {
              // single quotes are doubled so the search term stays inside its SQL literal
              val s = search.replace("'", "''")
              val searchCommune = s"${normalize("c.nom")} LIKE ${normalize(s"'%$s%'")}"
              val searchNom = s"${normalize("q.nom")} LIKE ${normalize(s"'%$s%'")}"
              val searchCodeBSS = s"LOWER(q.codebss) LIKE LOWER('%$s%')"
              val searchId = s"CAST(q.codequalitometre AS VARCHAR) LIKE '%$s%'"
              s"LEFT JOIN communes c ON q.codecommune = c.codecommune WHERE $searchCommune OR $searchNom OR $searchCodeBSS OR $searchId"
            })
            // The limit value is spliced directly after ORDER BY, and with no limit the clause is
            // empty.
            val requestLimit =
              queryParams.limit.fold("")(l => s"LIMIT $l")
            allowedStations match {
              case Some(ids) =>
                // The allowed ids are applied in an inner subquery before the stats join and the
                // search, and results are ordered by codebss.
                SQL"""select #$allCol, ostat.date_debut, ostat.date_fin, ostat.nb_operation from (select * from qualitometres WHERE codequalitometre IN (#${inList(ids)})) q left join
                  (select o.codequalitometre, min(o.datedebut) as date_debut, max(o.datedebut) as date_fin, count(*) as nb_operation from qualitometres_points_operations o group by o.codequalitometre) ostat
                  on(q.codequalitometre = ostat.codequalitometre) #$requestSearch ORDER BY q.codebss #$requestLimit""".as(QualitometerStat.parser.*)
              case None =>
                SQL"""select #$allCol, ostat.date_debut, ostat.date_fin, ostat.nb_operation from qualitometres q left join
                  (select o.codequalitometre, min(o.datedebut) as date_debut, max(o.datedebut) as date_fin, count(*) as nb_operation from qualitometres_points_operations o group by o.codequalitometre) ostat
                  on(q.codequalitometre = ostat.codequalitometre) #$requestSearch ORDER BY q.codebss #$requestLimit""".as(QualitometerStat.parser.*)
            }

          // With no query parameters, q.* is used because no communes join can occur.
          case None =>
            allowedStations match {
              case Some(ids) =>
                SQL"""select q.*, ostat.date_debut, ostat.date_fin, ostat.nb_operation from (select * from qualitometres WHERE codequalitometre IN (#${inList(ids)})) q left join
                        (select o.codequalitometre, min(o.datedebut) as date_debut, max(o.datedebut) as date_fin, count(*) as nb_operation from qualitometres_points_operations o group by o.codequalitometre) ostat
                        on(q.codequalitometre = ostat.codequalitometre) ORDER BY q.codebss""".as(QualitometerStat.parser.*)
              case None =>
                SQL"""select q.*, ostat.date_debut, ostat.date_fin, ostat.nb_operation from qualitometres q left join
                        (select o.codequalitometre, min(o.datedebut) as date_debut, max(o.datedebut) as date_fin, count(*) as nb_operation from qualitometres_points_operations o group by o.codequalitometre) ostat
                        on(q.codequalitometre = ostat.codequalitometre) ORDER BY q.codebss""".as(QualitometerStat.parser.*)
            }
        }
        // Contributor links are loaded with one query per returned station, on the same
        // transaction connection.
        qualitometerStats
          .map(qs => toQualitometerStatOutput(qs, stationContributorDao
            .getContributorLinksWC(StationTypeUtil.QUALITY, qs.id)(c)))
      }
    }
  }

  /**
   * Uses the same operation statistics join as above. The filter names q.codequalitometre because
   * both joined sources have that column, and no ordering is applied.
   */
  override def getAllWithStats(ids: Option[Seq[Double]] = None): Seq[QualitometerStat] = {
    if (ids.isDefined && ids.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        val request =
        if (ids.isEmpty) {
          ""
        } else {
          "where q.codequalitometre in (" + inListDouble(ids.get) + ")"
        }
        SQL"""select q.*, ostat.date_debut, ostat.date_fin, ostat.nb_operation from qualitometres q left join
                (select o.codequalitometre, min(o.datedebut) as date_debut, max(o.datedebut) as date_fin, count(*) as nb_operation from qualitometres_points_operations o group by o.codequalitometre) ostat
                on(q.codequalitometre = ostat.codequalitometre) #$request""".as(QualitometerStat.parser.*)
      }
    }
  }

  /**
   * Loads the matching stations first and then runs every link DAO for each one on the same
   * connection, so the number of queries grows with the number of stations.
   */
  def getAllWithLinks(ids: Option[Seq[Double]] = None): Seq[QualitometerWithLinks] = {
    if (ids.isDefined && ids.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        val request =
          if (ids.isEmpty) {
            ""
          } else {
            "where codequalitometre in (" + inListDouble(ids.get) + ")"
          }
        val qualitometers: Seq[Qualitometer] = SQL"select * from qualitometres #$request".as(Qualitometer.parser.*)

        qualitometers.map(p => getQualitoWithLinks(p)(c))
      }
    }
  }

  /**
   * Returns lightweight rows, using the same allowedStations and search rules as
   * getAllWithStatsWithParams.
   */
  override def getAllLightWithParams(queryParams: Option[GetAllQueryParams], allowedStations: Option[Seq[Int]] = None) : Seq[QualitometerLight] = {
    if (allowedStations.isDefined && allowedStations.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        // These nine columns are the ones read by QualitometerLight.parser, and every query in
        // this method selects exactly this list.
        val allCol = "q.codequalitometre, q.codebss, q.nom, q.x, q.y, q.typeprojection, q.codecommune, q.typestation, q.designation"
        queryParams match {
          case Some(queryParams) =>
            // Builds the same four-way search clause as in getAllWithStatsWithParams, with single
            // quotes doubled in the term.
            val requestSearch = queryParams.search.fold("")(search => {
              // single quotes are doubled so the search term stays inside its SQL literal
              val s = search.replace("'", "''")
              val searchCommune = s"${normalize("c.nom")} LIKE ${normalize(s"'%$s%'")}"
              val searchNom = s"${normalize("q.nom")} LIKE ${normalize(s"'%$s%'")}"
              val searchCodeBSS = s"LOWER(q.codebss) LIKE LOWER('%$s%')"
              val searchId = s"CAST(q.codequalitometre AS VARCHAR) LIKE '%$s%'"
              s"LEFT JOIN communes c ON q.codecommune = c.codecommune WHERE $searchCommune OR $searchNom OR $searchCodeBSS OR $searchId"
            })
            val requestLimit =
              queryParams.limit.fold("")(l => s"LIMIT $l")
            val request = s"$requestSearch $requestLimit"
            SQL"select #$allCol from qualitometres q #$request".as(QualitometerLight.parser *)
            allowedStations match {
              case Some(ids) => if (ids.nonEmpty)
                // The allowed ids restrict the subquery aliased q, so the optional communes join
                // and search then apply only to those stations.
                SQL"""select #$allCol from (select * from qualitometres WHERE codequalitometre IN (#${inList(ids)})) q #$requestSearch ORDER BY q.codebss #$requestLimit""".as(QualitometerLight.parser.*)
              else
                Seq()
              case None =>
                SQL"select #$allCol from qualitometres q #$requestSearch ORDER BY q.codebss #$requestLimit".as(QualitometerLight.parser.*)
            }

          case None =>
            // With no query parameters, the select has no WHERE, ordering or limit.
            SQL"SELECT #$allCol from qualitometres q".as(QualitometerLight.parser.*)
        }
      }
    }
  }

  /**
   * The town code is bound as a parameter and matched exactly.
   */
  override def getCodesFromCity(codeTown : String) : Seq[QualitometerLight] = database.withConnection { implicit c =>
    SQL"select q.codequalitometre, q.codebss, q.nom, q.x, q.y, q.typeprojection, q.codecommune, q.typestation, q.designation from qualitometres q  where q.codecommune = $codeTown ".as(QualitometerLight.parser *)
  }

  /**
   * Same Option filter rules as getAll, but with Int ids rendered by inList.
   */
  override def getAllLight(ids: Option[Seq[Int]] = None): Seq[QualitometerLight] = {
    if (ids.isDefined && ids.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        val request =
          if (ids.isEmpty) {
            ""
          } else {
            "where q.codequalitometre in (" + inList(ids.get) + ")"
          }
        SQL"select q.codequalitometre, q.codebss, q.nom, q.x, q.y, q.typeprojection, q.codecommune, q.typestation, q.designation from qualitometres q #$request".as(QualitometerLight.parser *)
      }
    }
  }

  /**
   * Adds operation statistics and the internal references that are currently valid. A link row
   * counts when its start is null or before now and its end is null or not before now. All such
   * references for a station are joined with commas, so active references "A1" and "B2" give
   * "A1,B2". The filter text starts with a space because it is appended directly after the last ON
   * clause.
   */
  override def getListSpecific(ids: Option[Seq[Int]]): Seq[QualitometerListSpecific] = {
    if (ids.isDefined && ids.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        val request =
          if (ids.isEmpty) {
            ""
          } else {
            " WHERE q.codequalitometre in (" + inList(ids.get) + ")"
          }
        SQL"""select q.codequalitometre, q.codebss, q.nom, q.x, q.y, q.typeprojection, q.codecommune,
                     q.datecreation, q.datefermeture, q.typestation, q.adresse, q.jobexecutionid,
                        ostat.date_debut, ostat.date_fin, ostat.nb_operation, lienQualitoInt.internalRef, q.designation from qualitometres q
                    left join
                        (select o.codequalitometre, min(o.datedebut) as date_debut, max(o.datedebut) as date_fin, count(*) as nb_operation from qualitometres_points_operations o group by o.codequalitometre) ostat
                            on(q.codequalitometre = ostat.codequalitometre)
                    left join (select STRING_AGG(referenceinterne, ',') internalRef, codequalitometre
                            from lien_qualito_intervenants
                                where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                               group by codequalitometre) lienQualitoInt
                            on (lienQualitoInt.codequalitometre = q.codequalitometre) #$request""".as(QualitometerListSpecific.parser.*)
      }
    }
  }

  /**
   * Returns only the coordinates and projection of every station.
   */
  def getAllWithGeoOutput() : Seq[QualitometerGeo] = database.withConnection { implicit c =>
    SQL"select codequalitometre, x, y, typeprojection from qualitometres"
      .as(QualitometerGeo.parser *)
  }

  /**
   * Same Option filter rules as getAll, applied to the coordinate projection.
   */
  override def getAllWithGeoOutputByIds(ids: Option[Seq[Double]] = None) : Seq[QualitometerGeo] = {
    if (ids.isDefined && ids.get.isEmpty) {
      Seq()
    } else {
      database.withConnection { implicit c =>
        val request =
          if (ids.isEmpty) {
            ""
          } else {
            "where codequalitometre in (" + inListDouble(ids.get) + ")"
          }
        SQL"select codequalitometre, x, y, typeprojection from qualitometres #$request"
          .as(QualitometerGeo.parser *)
      }
    }
  }

  /**
   * Returns each station's id and codebss.
   */
  override def getAllCodes(): Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL("select codequalitometre, codebss from qualitometres")
      .as(QualitometerCode.parser *)
  }

  /**
   * Returns distinct station types and excludes NULL.
   */
  override def getAllTypes() : Seq[Double] = database.withConnection { implicit c =>
    SQL("select distinct type_qualitometre from qualitometres where type_qualitometre is not null").as(scalar[Double].*)
  }
  
  /**
   * The code is concatenated into the SQL text as a Double, so 12 becomes "codebassinversant =
   * 12.0", which the database compares numerically.
   */
  override def getByWaterShed(waterShedCode: Double): Seq[Qualitometer] = database.withConnection { implicit c =>
    SQL("select * from qualitometres where codebassinversant = " + waterShedCode).as(Qualitometer.parser.*)
  }

  /**
   * When contactCode is None the contact column is set to NULL. The update date and login are then
   * set through AnormStationUtilDao on the same transaction connection. The returned count covers
   * only the contact update.
   */
  override def updateContact(user : String, id: Double, contactCode : Option[Double]) : Int = database.withTransaction { implicit c =>
    val resultUpdate = SQL"""UPDATE qualitometres
                    set codecontact = $contactCode
                    where codequalitometre = $id
            """.executeUpdate()

    AnormStationUtilDao.setQualitometerUpdateDate(id, user)(c)
    resultUpdate
  }

  /**
   * Sets the update login and timestamp to the current time without opening a transaction.
   */
  override def updateQualitometerDate(id: Double, user: String): Int =  database.withConnection { implicit c =>
    val majDate = new DateTime().toDate

    SQL"""UPDATE qualitometres SET
                loginmaj = $user,
                datemaj = $majDate
            WHERE codequalitometre = $id""".executeUpdate()
  }

  /**
   * Moves the station and then stamps the update date and user in the same transaction. Only the
   * coordinate update's row count is returned.
   */
  override def updateLocalisation(user : String, id: Double, x : Double, y : Double, projection : Double) : Int = database.withTransaction { implicit c =>
    val result = SQL"""UPDATE qualitometres set
               x = $x,
               y = $y,
               typeprojection = $projection
               where codequalitometre = $id
              """.executeUpdate()
    AnormStationUtilDao.setQualitometerUpdateDate(id, user)(c)
    result
  }

  /**
   * A savepoint lets a failed deletion be undone without aborting the caller's transaction; the
   * method returns 1 on success and 0 on failure instead of throwing.
   */
  override def deleteWC(id : Int, qualitometer : Qualitometer)(implicit c: Connection) : Int = {
    val save: Savepoint = c.setSavepoint()
    try {
      // The values given to deleteAll are already SQL literals. The code is therefore wrapped in
      // quotes with its own single quotes doubled, and a missing code becomes an empty quoted
      // string.
      val bss = s"'${qualitometer.code.getOrElse("").replace("'", "''")}'"
      val idStr = s"$id"
      // Dependent rows are removed before the station row. Each entry is a table with column/value
      // pairs, whose values are numbers or already quoted text. LIEN_STATIONS appears twice so
      // that links are cleared whether this station is the source or the linked side, and
      // utilisateurs_stations stores the id as quoted text.
      AbstractDao.deleteAll(Seq(
        "UTILISATEURS_FAVORIS" -> List("identifiant" -> bss),
        "Evenements_qualito" -> List("CodeQualitometre" -> idStr),
        "Intervenants_Liste_Qualito" -> List("CodeQualitometre" -> idStr),
        "Modes_Mesures_qualito" -> List("CodeQualitometre" -> idStr),
        "Reperes_qualito" -> List("CodeQualitometre" -> idStr),
        "Systemes_Altimetriques_qualito" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_Entite_Hydro" -> List("CodeQualitometre" -> idStr),
        "LIEN_Qualito_MASSE_EAU" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_Intervenants" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_Lithologies" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_Reseaux" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_Type_Lithologique" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_Accessibilites" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_amenagements" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_fonctions" -> List("CodeQualitometre" -> idStr),
        "Lien_Qualito_Usages" -> List("CodeQualitometre" -> idStr),
        "Qualitometres_Info_Geo" -> List("CodeQualitometre" -> idStr),
        "Qualitometre_Photo" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_SUPERPOSITIONS_SELECTION" -> List("CodeQualitometre" -> idStr),
        "BULLETINS_QUALITO_SELECTION" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRE_BULLETINS" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRE_LOCALISATIONS" -> List("CodeQualitometre" -> idStr),
        "LIEN_QUALITO_ETATS" -> List("CodeQualitometre" -> idStr),
        "MAT_CAPTEURS_SITUATIONS" -> List("codeSite" -> idStr, "TypeSite" -> "3"),
        "MAT_CENTRALES_SITUATIONS" -> List("codeSite" -> idStr, "TypeSite" -> "3"),
        "MAT_BATTERIES_SITUATIONS" -> List("codeSite" -> idStr, "TypeSite" -> "3"),
        "MAT_DIVERS_SITUATIONS" -> List("codeSite" -> idStr, "TypeSite" -> "3"),
        "LIEN_STATIONS" -> List("idStation" -> bss, "typestation" -> "3"),
        "LIEN_STATIONS" -> List("idStationLiee" -> bss, "typestationLiee" -> "3"),
        "ADES_LISTE_PIEZOMETRES" -> List("codebss" -> bss, "projet" -> "'SIQ'"),
        "QUALITOMETRES_OPERATIONS_LISTE" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_OPERATIONS_PRELEVEMENTS" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_OPERATIONS_REC" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_OPERATIONS_RESULTATS" -> List("CodeQualitometre" -> idStr),
        "Prelevements_echantillons" -> List("CodeQualitometre" -> idStr),
        "PRELEVEMENTS_DOSSIERS" -> List("CodeQualitometre" -> idStr),
        "Prelevements_finalites" -> List("CodeQualitometre" -> idStr),
        "Prelevements" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_POINTS_OPERATIONS" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_POINTS_OPERATIONS_reseaux" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_POINTS_OPERATIONS_ENV" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_POINTS" -> List("CodeQualitometre" -> idStr),
        "LIEN_QUALITO_ETATS" -> List("CodeQualitometre" -> idStr),
        "QUALITOMETRES_LISTES" -> List("codequalitometre" -> idStr),
        "utilisateurs_stations" -> List("typestation" -> "'QUALITO'","identifiant" -> ("'" + idStr + "'"), "modeselect" -> "'SINGLE'"),
        "chroniques_analyses" -> List("codequalitometre" -> idStr)
      ))

      // The station row is deleted only after its dependents, followed by production-unit links
      // that refer to it by site code.
      SQL"DELETE FROM qualitometres WHERE codequalitometre = $id".executeUpdate()
      SQL"delete from aep_unites_prod_liens where codesite = $id and typesite = 3".executeUpdate()

      // Returns 1 even when no rows matched, because success here only means no exception was
      // raised.
      c.releaseSavepoint(save)
      1
    }
    catch {
      // Any exception is logged with the station code and rolled back to the savepoint. The
      // enclosing transaction stays usable and the caller receives 0.
      case e : Exception => logUtil.error("Error deleting qualitometer " + qualitometer.code +  " :\n" + e)
        c.rollback(save)
        0
    }
  }

  /**
   * Runs the deletion in its own transaction. A failure returns 0 after the savepoint rollback,
   * and the transaction still commits whatever came before the savepoint.
   */
  override def delete(id: Int, qualitometer: Qualitometer): Int = database.withTransaction { implicit c =>
    deleteWC(id, qualitometer)
  }

  /**
   * Records the job execution id for the station through AnormStationUtilDao inside a transaction.
   */
  def setExecutionId(id: Int, jobExecutionId: Int) : Int = database.withTransaction { implicit c =>
    AnormStationUtilDao.setQualitometerExecutionDate(id, jobExecutionId)(c)
  }

  /**
   * Every non-null internal reference is returned under the alias codebss so that
   * QualitometerCode.parser can read it like a station code.
   */
  override def getAllOldOrNewBssCodes(): Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL"select lq.codequalitometre, lq.referenceinterne codebss from lien_qualito_intervenants lq where lq.referenceinterne is not null"
      .as(QualitometerCode.parser *)
  }

  /**
    * Find a station by its internal reference, then by its codebss,
    * then by its codebss left-padded with zeros to 13 characters
    *
    * @return The station found
    */
  override def findStation(codeInterne: String, codebss: String): Option[Qualitometer] = database.withConnection { implicit c =>
    // get(codebss) itself already falls back to an internal-reference lookup of codebss.
    var station = getInternalReferenceByCode(codeInterne)
    if (!station.isDefined) {
      station = get(codebss)
      if (!station.isDefined) {
        // The characters +, : and - are replaced by _, then the code is left-padded with zeros and
        // only the last 13 characters are kept, so "123-45" becomes "0000000123_45". A code longer
        // than 13 characters loses its leftmost characters.
        val codeBSSwithzerosAgauche = ("0000000000000"+codebss.replace("+","_").replace(":","_").replace("-","_")).takeRight(13)
        station = get(codeBSSwithzerosAgauche)
      }
    }
    station
  }

}
