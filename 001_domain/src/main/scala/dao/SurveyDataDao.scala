/*
 * Reads, recalculates, validates and deletes survey data with Anorm SQL over the injected play
 * Database, and builds the row sets for several survey exports. Each public method opens its own
 * connection or transaction. The exception is getCounterVolumeM3ByExploitAndSurveyWC, which runs
 * on the caller's implicit Connection so it can take part in an enclosing transaction.
 * calcSurveyExploitationConsumption calls that method twice per declared point, once over the
 * default yearly window and once over the management unit's lowWater dates, and folds the results
 * into RecapVolumePointSurvey values. Writes that also log an event insert the event first, in the
 * same transaction, so a failed update discards the event too.
 */
package dao

import java.sql.Connection

import anorm.SqlParser.{get, scalar}
import anorm._
import domain._
import domain.survey.{ActualConsumptionSurvey, ActualUseSurvey, BreakdownSurvey, ForecastSurvey, RecapVolumePointSurvey}
import fr.belrabex.daeau.agri_mobile.links.declaration.chronicle.AgriMatChronicleDao
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.DeclarationInstallationDao
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.updatedMaterial.{UpdatedMaterial, UpdatedMaterialDao}
import fr.belrabex.daeau.agri_mobile.par.domain.{LinkPARSurvey, PAREvent}
import fr.belrabex.daeau.agri_mobile.par.itf.{PAREventDao, PARSurveyDao}
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import fr.belrabex.daeau.installation.itf.InstallationDao
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousSituation
import fr.belrabex.daeau.materiel.itf.variousMateriel.VariousSituationDao
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.db.Database

import javax.inject.Inject
import domain.survey.events.itf.SurveyEventsDao
import domain.survey.events.model.SurveyEvent

import scala.collection.mutable.ListBuffer

/**
 * Because implicit opens the parameter list, every constructor parameter is implicit, not only
 * database, so all of them are in implicit scope across the class body. database is the one that
 * opens the connections and transactions used below. The class keeps no mutable state of its own
 * beyond these injected collaborators.
 */
class SurveyDataDao @Inject()(implicit database: Database,
                              parSurveyDao: PARSurveyDao,
                              surveyEventsDao : SurveyEventsDao,
                              declarationInstallationDao: DeclarationInstallationDao,
                              installationDao: InstallationDao,
                              managementUnitsDao: ManagementUnitsDao,
                              agriMatChronicleDao: AgriMatChronicleDao,
                              updatedMaterialDao: UpdatedMaterialDao,
                              variousSituationDao: VariousSituationDao,
                              parEventDao: PAREventDao) {
  /**
   * Spliced with #$ rather than bound with $, so the percent sign lands as plain text inside an
   * SQL string literal: ' #$pourcent' becomes ' %' in the statement. A bound value there would
   * become a ? placeholder inside quotes, which JDBC does not treat as a parameter.
   */
  val pourcent = "%"

  /**
   * Recomputes volumedemandeannuel for the survey's forecast usage rows with the database function
   * f_calculebesoin, and returns how many rows changed. Rows are left alone when volumeajuste is
   * true, when anneeencours is true, when idculture is null or when idusage is not 7. A null
   * volumeajuste or anneeencours does not count as true, so such rows are recalculated. user only
   * reaches the event insert.
   */
  def recalculateVolumesSurvey(idSurvey: Long, user: String): Int = {
    // One transaction covers the event insert and the update, so the history entry and the new
    // volumes commit together or not at all.
    database.withTransaction{ implicit c =>
      // The event carries only the survey id, and it is written even when the update below matches
      // zero rows.
      surveyEventsDao.insertWC(SurveyEvent(idSurvey, None, None, Some("Recalcule de l'ensemble des volumes prévisionnels"),
        Some("u")), user)
      // The management unit passed to f_calculebesoin is the installation's codesousuge when set,
      // otherwise its codeuge, looked up per row by the correlated subquery. With no matching
      // installation, the subquery gives null. Every other argument comes straight from the usage
      // row, including anneedemande.
      SQL"""update agri_prel_usages_previ apup set volumedemandeannuel =
           f_calculebesoin(apup.idculture, apup.surface, (select coalesce(ai.codesousuge, ai.codeuge)
                                                          from aep_installations ai
                                                          where ai.codeinstallation = apup.codeinstallation),
           apup.modeirrigation, apup.typesol, apup.profondeursol,
           apup.nbrotation, apup.sollicitation, apup.anneedemande)
        where apup.idusage = 7
          and apup.idculture is not null
          and apup.volumeajuste is not true
          and apup.anneeencours is not true
          and apup.enqueteid = $idSurvey;""".executeUpdate()
    }
  }

  /**
   * Builds the full declaration export for one survey: one row per declaration, joined to its
   * exploitation, the managing intervenant, that intervenant's commune and five kinds of
   * identifiers. DeclarationExportFull.parser reads the columns by the layout shared by both query
   * branches, so the branches and the parser must change together.
   */
  def getDataExportFullSurvey(idSurvey: Int) : Seq[DeclarationExportFull] = {
    // No transaction is needed for this read. .as runs inside the block, so every row is parsed
    // before the connection is released.
    database.withConnection{ implicit c =>
      // The UNION splits intervenants on typestructure. The first branch takes every type other
      // than 1, plus null types, and leaves civilite and datenaissance null. The second takes type
      // 1 and adds the civility label through the legal-representative contact. Each codification
      // join keeps only entries of one typecodification whose dateDebut/dateFin range holds now(),
      // with a null bound counting as open. avancement is derniereetape * 100 / 4 plus a percent
      // sign, so step 3 gives 300 / 4 = 75, shown '75 %'. UNION also removes exact duplicate rows.
      SQL"""select declarations.id, agri_exploitations.datemaj, intervenants.datefinactivite, agri_exploitations.codification, LEX_type_intervenants.libelle typeStructure, null civilite,
           agri_exploitations.codegestionnaire, intervenants.nom, null datenaissance, rue adresse, complementadresse,intervenants.codecommune, codepostal, communes.nom,
           intervenants.telephone, intervenants.portable, intervenants.fax, intervenants.email, intervenants.commentaires, siret,
           PACAGE.codification PACAGE, OCTAGRI_AURA.codification OCTAGRI_AURA, OCTAGRI_LOCAL.codification OCTAGRI_LOCAL, MUSE.codification MUSE, AGENCE.codification AGENCE,
           (((declarations.derniereetape * 100) / 4) || ' #$pourcent') as avancement
        from agri_exploitations
          inner join agri_declarations declarations on (agri_exploitations.codeexploitation=declarations.codeexploitation AND declarations.enqueteid=$idSurvey)
          inner join intervenants on (agri_exploitations.codeGestionnaire=intervenants.codeIntervenant)
          left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure=LEX_type_intervenants.code and LEX_type_intervenants.champ='INTERVENANTS.TYPE_STRUCTURE')
          left join communes on (intervenants.codeCommune=communes.codecommune)
          left join intervenants_codifications PACAGE on (PACAGE.codeintervenant=intervenants.codeintervenant and PACAGE.typecodification='1' and (PACAGE.dateDebut<=now() or PACAGE.dateDebut is null) and (PACAGE.dateFin>=now() or PACAGE.dateFin is null))
          left join intervenants_codifications OCTAGRI_AURA on (OCTAGRI_AURA.codeintervenant=intervenants.codeintervenant and OCTAGRI_AURA.typecodification='2' and (OCTAGRI_AURA.dateDebut<=now() or OCTAGRI_AURA.dateDebut is null) and (OCTAGRI_AURA.dateFin>=now() or OCTAGRI_AURA.dateFin is null))
          left join intervenants_codifications OCTAGRI_LOCAL on (OCTAGRI_LOCAL.codeintervenant=intervenants.codeintervenant and OCTAGRI_LOCAL.typecodification='3' and (OCTAGRI_LOCAL.dateDebut<=now() or OCTAGRI_LOCAL.dateDebut is null) and (OCTAGRI_LOCAL.dateFin>=now() or OCTAGRI_LOCAL.dateFin is null))
          left join intervenants_codifications MUSE on (MUSE.codeintervenant=intervenants.codeintervenant and MUSE.typecodification='4' and (MUSE.dateDebut<=now() or MUSE.dateDebut is null) and (MUSE.dateFin>=now() or MUSE.dateFin is null))
          left join intervenants_codifications AGENCE on (AGENCE.codeintervenant=intervenants.codeintervenant and AGENCE.typecodification='5' and (AGENCE.dateDebut<=now() or AGENCE.dateDebut is null) and (AGENCE.dateFin>=now() or AGENCE.dateFin is null)) where (typestructure<>1 or typestructure is null)
      union
        select declarations.id, agri_exploitations.datemaj, intervenants.datefinactivite, agri_exploitations.codification, LEX_type_intervenants.libelle typeStructure, LEX_Civilites.libelle civilite,
           agri_exploitations.codegestionnaire, intervenants.nom, datenaissance, rue adresse, intervenants.complementadresse, intervenants.codecommune, intervenants.codepostal, communes.nom,
           intervenants.telephone, intervenants.portable portable, intervenants.fax, intervenants.email, intervenants.commentaires, siret,
           PACAGE.codification PACAGE,OCTAGRI_AURA.codification OCTAGRI_AURA, OCTAGRI_LOCAL.codification OCTAGRI_LOCAL, MUSE.codification MUSE, AGENCE.codification AGENCE,
           (((declarations.derniereetape * 100) / 4) || ' #$pourcent') as avancement
        from agri_exploitations
          inner join agri_declarations declarations on (agri_exploitations.codeexploitation=declarations.codeexploitation AND declarations.enqueteid=$idSurvey)
          inner join intervenants on (agri_exploitations.codeGestionnaire=intervenants.codeIntervenant)
          left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure=LEX_type_intervenants.code and LEX_type_intervenants.champ='INTERVENANTS.TYPE_STRUCTURE')
          left join contacts on (intervenants.representantlegal=contacts.codeContact)
          left join codes_sandre LEX_Civilites on (contacts.civilite=LEX_Civilites.code and LEX_Civilites.champ='CONTACTS.CIVILITE')
          left join communes on (intervenants.codeCommune=communes.codecommune)
          left join intervenants_codifications PACAGE on (PACAGE.codeintervenant=intervenants.codeintervenant and PACAGE.typecodification='1' and (PACAGE.dateDebut<=now() or PACAGE.dateDebut is null) and (PACAGE.dateFin>=now() or PACAGE.dateFin is null))
          left join intervenants_codifications OCTAGRI_AURA on (OCTAGRI_AURA.codeintervenant=intervenants.codeintervenant and OCTAGRI_AURA.typecodification='2' and (OCTAGRI_AURA.dateDebut<=now() or OCTAGRI_AURA.dateDebut is null) and (OCTAGRI_AURA.dateFin>=now() or OCTAGRI_AURA.dateFin is null))
          left join intervenants_codifications OCTAGRI_LOCAL on (OCTAGRI_LOCAL.codeintervenant=intervenants.codeintervenant and OCTAGRI_LOCAL.typecodification='3' and (OCTAGRI_LOCAL.dateDebut<=now() or OCTAGRI_LOCAL.dateDebut is null) and (OCTAGRI_LOCAL.dateFin>=now() or OCTAGRI_LOCAL.dateFin is null))
          left join intervenants_codifications MUSE on (MUSE.codeintervenant=intervenants.codeintervenant and MUSE.typecodification='4' and (MUSE.dateDebut<=now() or MUSE.dateDebut is null) and (MUSE.dateFin>=now() or MUSE.dateFin is null))
          left join intervenants_codifications AGENCE on (AGENCE.codeintervenant=intervenants.codeintervenant and AGENCE.typecodification='5' and (AGENCE.dateDebut<=now() or AGENCE.dateDebut is null) and (AGENCE.dateFin>=now() or AGENCE.dateFin is null))
        where typestructure=1
      order by 1,2,3;""".as(DeclarationExportFull.parser.*)
    }
  }

  /**
   * Returns one (id, volume) pair per material or counter id that applies to the exploitation and
   * sampling point in the survey period, with the volume taken from f_calc_volume_reel. It uses
   * the caller's implicit Connection instead of opening one, so it must be called inside
   * withConnection or withTransaction. calcSurveyExploitationConsumption calls it from its own
   * transaction. An empty Seq comes back when no id survives the merge below.
   */
  def getCounterVolumeM3ByExploitAndSurveyWC(idSurvey: Long, idExploitation: Long, idSamplingPoint: Int,
                                             startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)
                                            (implicit c : Connection): Seq[(Int, Option[Double])] = {
    // Columns are read by position, so the select below must keep annee first and typeenquete
    // second.
    val parser = get[Int](1) ~ get[Int](2)
    // parser.single throws when no agri_enquetes row has this id, which aborts the whole call
    // before any material lookup.
    val year ~ surveyType = SQL"SELECT annee, typeenquete from agri_enquetes where id = $idSurvey".as(parser.single)
    // Type 1 surveys look back one year, and every other type uses the survey year itself. So a
    // type 1 survey of year Y reads counters over Y - 1, and a type 2 survey reads them over Y.
    val yearReal : Int = if (surveyType == 1) year - 1 else year
    // Without explicit bounds, the window is the whole calendar year of yearReal. Each bound can be
    // overridden on its own. The strings carry Z, so the instants are UTC.
    val startDateValue = startDate.getOrElse(new DateTime(yearReal + "-01-01T00:00:00Z"))
    val endDateValue = endDate.getOrElse(new DateTime(yearReal + "-12-31T23:59:59Z"))
    // Starting list: the material ids that the chronicle DAO links to this exploitation and
    // sampling point within the resolved window.
    val matsIdExploitation: Seq[Int] =
      agriMatChronicleDao.getAllMatsIdBySamplingPointAndExploitAndDate(idExploitation, idSamplingPoint, startDateValue, endDateValue)
    // Changes declared in this survey for the same exploitation and point. Each one carries a mode
    // that adds or removes an id in the loop below.
    val matsIdDeclaration: Seq[UpdatedMaterial] = updatedMaterialDao.getUpdatedMaterialsWC(idSurvey, idExploitation, idSamplingPoint)

    //  Merge of initial material list and the one in declaration to know counters to take
    val matsId: ListBuffer[Int] = ListBuffer.from(matsIdExploitation)
    // Situations for the exploitation, fetched for the year of startDate when one is given,
    // otherwise for the year before the current date. This year is taken neither from yearReal nor
    // from endDate.
    val link_exploitationMateriel =
      variousSituationDao.getExploitationSituationByYearWC(idExploitation, startDate.getOrElse(new DateTime().minusYears(1)).getYear)
    // Updates apply in list order. Mode "c" appends the id, mode "d" removes every occurrence of
    // it, and any other mode does nothing. Starting from [10, 11], the updates (11, "d") then (12,
    // "c") give [10, 12]. A later (12, "d") would take 12 out again, so the order of the
    // declaration rows matters. Each update must carry a mode, or mode.get throws.
    matsIdDeclaration.foreach((m: UpdatedMaterial) => {
      // The attachment id takes precedence over idMat. When neither is set, idMat.get throws, so
      // each update needs at least one of them.
      val mId : Int = m.idMatAttachment.getOrElse(m.idMat.get).toInt
      if (m.mode.get == "c"){
        // Appending can create duplicates, for example an id already in the chronicle list. The
        // distinct step further down removes them.
        matsId += mId
      } else if (m.mode.get == "d") {
        // filterInPlace removes every equal entry, so an id that appears twice in the chronicle
        // list disappears entirely after one "d".
        matsId.filterInPlace((id) => id != mId)
      }
    })

    // For each kept id, gathers the idVarious of situation rows whose siteType is 8 and whose
    // siteCode equals that id. The ids at either end of those links then receive volumes.
    val idsCounter = matsId.flatMap((id) => {
      // Because && short-circuits, siteType.get is read on every situation row and siteCode.get
      // only on rows of type 8. An id that has any "d" update contributes no linked ids, even if a
      // later "c" put it back into matsId.
      val pumpSitu = link_exploitationMateriel.filter((situ: VariousSituation) =>
        situ.siteType.get == 8 && situ.siteCode.get == id &&
          !matsIdDeclaration.exists((m: UpdatedMaterial) => m.idMatAttachment.getOrElse(m.idMat.get).toInt == id && m.mode.get == "d"))
      // idVarious.get requires that field on each situation that passed the filter.
      pumpSitu.map(s => s.idVarious.get)
    }).toSeq
    // Kept ids and linked ids are concatenated and deduplicated, keeping the order in which ids
    // first appear. For example, kept [10, 12] with 20 linked to 10 gives [10, 12, 20]. Every
    // entry is then queried as a counter.
    val matsIdFiltered = (matsId ++ idsCounter).distinct

    // With no id left, no SQL runs, and a caller that sums the volumes gets 0.
    if(matsIdFiltered.isEmpty){
      // return leaves the whole method here, not only the if block.
      return Seq()
    }

    // Two queries run per id, both on the caller's connection, so the cost grows linearly with the
    // number of merged ids.
    val results = matsIdFiltered.map(counterId => {
      // A missing mat_comptages row gives a read coefficient of 1.0, so ids without a counting row
      // still reach the volume function. LIMIT 1 keeps singleOpt from failing when several rows
      // share the codeinstallation.
      val readCoeff : Double = SQL"SELECT coefflecture FROM mat_comptages WHERE codeinstallation = $counterId LIMIT 1"
        .as(scalar[Double].singleOpt).getOrElse(1.0d)
      // Both bounds are sent as java.util.Date parameters, and the constants 6 and 4 are passed to
      // f_calc_volume_reel as they stand. volume is None when the query returns no row.
      val volume = SQL"""
                        select f_calc_volume_reel(
                          $counterId,
                          $readCoeff,
                          ${startDateValue.toDate},
                          6,
                          ${endDateValue.toDate},
                          4
                        )
                       """.as(scalar[Double].singleOpt)
      (counterId, volume)
    })

    if(results.isEmpty){
      return Seq()
    }
    // toSeq turns the mapped ListBuffer into the immutable Seq returned to the caller.
    results.toSeq
  }

  /**
   * Builds one RecapVolumePointSurvey per declared point of the exploitation. Each holds the total
   * consumption over the survey's yearly window, plus the consumption within the management unit's
   * lowWater dates when those dates are known.
   */
  def calcSurveyExploitationConsumption(idSurvey : Long, idExploitation : Long, user : String) :
    Seq[RecapVolumePointSurvey] ={
    // The nested counter-volume calls pick up c as their implicit Connection, so all their queries
    // run in this one transaction.
    database.withTransaction{ implicit c =>
      // single throws when the survey id is unknown. Survey.parser reads the full row selected by
      // *.
      val survey = SQL"Select * from AGRI_ENQUETES where id=$idSurvey".as(Survey.parser.single)
      // Here only type 2 keeps the survey year. Type 1, a missing type and any other type all use
      // year - 1, and year.get requires the year column to be set. This year only shapes the
      // lowWater dates. The total uses the window rule inside
      // getCounterVolumeM3ByExploitAndSurveyWC.
      val year: Int = if (survey.surveyType.getOrElse(1) == 2) survey.year.get else survey.year.get -1
      // Declared points for this exploitation in this survey. Each one leads to at least one
      // counter lookup below.
      val pointsDeclaration = declarationInstallationDao.getDeclarationInstallationsWC(idExploitation, idSurvey)

      // flatMap over the Option results drops points whose installation is not found, so the
      // output can be shorter than the declaration list.
      pointsDeclaration.flatMap(point => {
        // The total computed next pairs each id with its volume, drops duplicate pairs, counts
        // None as 0 and sums the rest. For example, Some(120.0), None and Some(30.5) give 150.5.
        // No bounds are passed, so the default yearly window applies.
        val id = point.idInstallation.toInt

        // Calcul consommation totale
        val totalConso = getCounterVolumeM3ByExploitAndSurveyWC(idSurvey, idExploitation, id)
          .distinct.map(v => v._2.getOrElse(0d)).sum
        // An unknown installation yields None, and the point is left out of the result even though
        // its total was already computed above.
        installationDao.getWC(id) match {
          case Some(inst) =>
            // The sub-unit code is preferred over the unit code. With neither set, no lowWater
            // figure is attempted.
            val instUGE = if (inst.subManagementCode.isDefined) inst.subManagementCode
            else if (inst.managementCode.isDefined) inst.managementCode
            else Option.empty

            if (instUGE.isDefined) {
              // The unit code is narrowed with toInt before the lookup. A unit that is not found
              // is treated like a missing code.
              managementUnitsDao.getManagementUnitWC(instUGE.get.toInt) match {
                case Some(uge) =>
                  // Both lowWater dates are required. If either is missing, the point gets only
                  // its total, and the lowWater field is not passed to RecapVolumePointSurvey.
                  if (uge.lowWaterStartDate.isDefined && uge.lowWaterEndDate.isDefined) {
                    val dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
                    // Only the day and month of the stored dates are kept, then set in the
                    // computed year. A stored start of 15/06 in any year with year Y gives
                    // 15/06/Y, at midnight in the default time zone. The end date is built the
                    // same way, so the end bound is also the start of its day.
                    val startDateUge = DateTime.parse(uge.lowWaterStartDate.get.toString("dd/MM").concat("/" + year), dateFormatter)
                    val endDateUge = DateTime.parse(uge.lowWaterEndDate.get.toString("dd/MM").concat("/" + year), dateFormatter)
                    //Calcul consommation portant sur la periode d'etiage
                    val lowWaterConso =
                      // Same counter lookup as for the total, but with both bounds given, so the
                      // lowWater range replaces the yearly default window.
                      getCounterVolumeM3ByExploitAndSurveyWC(idSurvey, idExploitation, id, Some(startDateUge), Some(endDateUge))
                        .distinct.map(v => v._2.getOrElse(0d)).sum
                    // Both figures are present here: the yearly total and the lowWater sum.
                    Some(RecapVolumePointSurvey(id, Some(totalConso), Some(lowWaterConso)))
                  } else {
                    Some(RecapVolumePointSurvey(id, Some(totalConso)))
                  }
                case None => Some(RecapVolumePointSurvey(id, Some(totalConso)))
              }
            } else {
              Some(RecapVolumePointSurvey(id, Some(totalConso)))
            }
          case None => None
        }
      })
    }
  }

  /**
   * Copies each attributed volume into the authorized volume on every agri_prel_volumes row of the
   * survey, records who did it and when, and logs one event per PAR linked to the survey. Returns
   * the number of volume rows updated. When date is absent, the current time is stored.
   */
  def validateAuthorizedVolumesSurvey(idSurvey: Long, user: String, date: Option[DateTime] = Option.empty[DateTime]): Int = {
    database.withTransaction{ implicit c =>
      // The label only feeds the event text. A missing survey leaves an empty name in the message
      // instead of failing.
      val surveyName: Option[String] =
        SQL"select libelle from agri_enquetes where id = $idSurvey".as(scalar[String].singleOpt)
      // The linked PARs produce one event each, all inserted in a single call before the update
      // and in the same transaction. The event list is empty when no PAR is linked.
      val pars_linked: Seq[LinkPARSurvey] = parSurveyDao.getLinkPARSurveyBySurveyWC(idSurvey)
      parEventDao.insertMultipleWC(
        pars_linked.map(l => PAREvent(
          l.idPAR, Option.empty, Option.empty, Some("Validation des volumes attribués en autorisés (" +
            surveyName.getOrElse("") + ")"), Some("u"), Some("survey"), Some(idSurvey))),
        user)
      // volumeautorise and volumeautorisetiage take the attributed values row by row, overwriting
      // any earlier authorization on those rows. Rows of other surveys are untouched. The return
      // value counts only these updated rows, not the events.
      SQL"""update agri_prel_volumes set volumeautorise = volumeattribue,
                             volumeautorisetiage = volumeattribueetiage,
                             loginautorisation = $user,
                             dateautorisation = ${date.getOrElse(new DateTime()).toDate}
                        where idenquete = $idSurvey;""".executeUpdate()
    }
  }

  /**
   * Child tables are cleared before agri_declarations and agri_enquetes, and a new table belongs
   * before its parent. + evaluates left to right, so the statements run in the order written and
   * the result is the total row count. All deletes share one transaction, so a failure part way
   * leaves every table as it was.
   */
  def deleteSurvey(idSurvey: Long): Int = {
    database.withTransaction { implicit c =>
      // Most tables are filtered on enqueteid, but agri_prel_volumes and agri_enquetes_parametres
      // use idenquete, and agri_enquetes uses its id. The two DAO calls at the end add their own
      // counts to the total.
      SQL"delete from agri_declarations_reservoirs_periodes_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_reservoirs_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_pt_prel where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_pompes_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_ouvrages_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_mat_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_intervenants_roles_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_intervenants_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_intervenants_installations_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations_comptages_maj where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_prel_usages_previ_periodes where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_prel_usages_previ where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_declarations where enqueteid = $idSurvey".executeUpdate() +
        SQL"delete from agri_prel_volumes where idenquete = $idSurvey".executeUpdate() +
        SQL"delete from agri_enquetes_parametres where idenquete = $idSurvey".executeUpdate() +
        SQL"delete from agri_enquetes where id = $idSurvey".executeUpdate() +
        parSurveyDao.deleteLinkPARSurveyBySurveyWC(idSurvey) +
        surveyEventsDao.deleteBySurveyWC(idSurvey)
    }
  }

  /**
   * Summarizes a survey's forecast volumes per management unit, sub-unit and typeprelevement,
   * alongside the summed capacite of the installations declared in that survey.
   */
  def getSurveyBreakdown(idSurvey: Long) : Seq[BreakdownSurvey] = {
    database.withConnection{ implicit c =>
      // tb_bilan sums volumedemandeannuel per unit, sub-unit and typeprelevement, skips
      // anneeencours rows and rounds each sum. tb_capacite sums agri_prel_reservoirs.capacite per
      // sub-unit and typeprelevement. The left join matches on the sub-unit code, so a group whose
      // installations have no codesousuge has a null code_ss_uge, matches nothing and shows a null
      // capacite. Rows are sorted by the first six output columns.
      SQL"""select enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, volumedemande, tb_capacite.capacite from
            (select agri_enquetes.libelle as enquete, aep_uge.identifiant as id_uge, aep_uge.nom as nom_uge, ss_uge.identifiant as id_ss_uge, ss_uge.nom as nom_ss_uge, codes_sandre.libelle as type_prelevement, round(sum(volumedemandeannuel)) as volumedemande, ss_uge.codeuge as code_ss_uge, typeprelevement, enqueteid
            from agri_prel_usages_previ apup inner join aep_installations on (apup.codeinstallation=aep_installations.codeinstallation)
            left join aep_uge on (aep_installations.codeuge=aep_uge.codeuge) left join aep_uge as ss_uge on (aep_installations.codesousuge=ss_uge.codeuge)
            left join agri_prel on (aep_installations.codeinstallation=agri_prel.codeinstallation) left join codes_sandre on (agri_prel.typeprelevement=codes_sandre.code and champ='PREL_AGRI.TYPE_PRELEVEMENT')
            left join agri_enquetes on (apup.enqueteid=agri_enquetes.id)
            where agri_enquetes.id=$idSurvey and apup.anneeencours is not true
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement, enqueteid) as tb_bilan
         left join (
            select enqueteid,codesousuge, typeprelevement, sum(capacite) as capacite
            from aep_installations inner join agri_prel on (aep_installations.codeinstallation=agri_prel.codeinstallation)
            left join agri_prel_reservoirs on (aep_installations.codeinstallation=agri_prel_reservoirs.codeinstallation)
            left join agri_declarations_pt_prel on (aep_installations.codeinstallation=agri_declarations_pt_prel.codeinstallation)
            where enqueteid=$idSurvey
            group by enqueteid, codesousuge, typeprelevement
            ) as tb_capacite
         on (tb_bilan.enqueteid=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement)
         order by 1,2,3,4,5,6;
           """.as(BreakdownSurvey.parser.*)
    }
  }

  /**
   * The ids are joined into an IN list and spliced as SQL text through the shared builder. Being
   * Ints, they render as plain digits. Seq(3, 5) gives "and apup.enqueteid in (3,5)", while an
   * empty Seq gives "in ()", which is not valid SQL.
   */
  def getSurveyForecast(idSurvey : Seq[Int]): Seq[ForecastSurvey] = {
    getForecastRequest("and apup.enqueteid in (" + idSurvey.mkString(",") + ")")
  }

  /**
   * Selects forecast rows whose installation has idUge as either its unit or sub-unit code and
   * whose anneedemande equals year, across every survey.
   */
  def getUgeForecast(idUge : Int, year : Int) : Seq[ForecastSurvey] = {
    getForecastRequest(s"and (uge1.codeuge=$idUge or uge2.codeuge=$idUge) and apup.anneedemande = $year")
  }

  /**
   * conditions is appended verbatim after "where apup.anneeencours is not true" through #$, not
   * bound as a parameter. It must therefore begin with "and" and be valid SQL on its own.
   */
  private def getForecastRequest(conditions: String): Seq[ForecastSurvey] = {
    // statutActuel and statutEnquete map codeetat 1 to 3 to fixed labels, and any other value,
    // null included, to 'Statut inconnu'. avancement uses the same step-to-percent formula as the
    // full export.
    database.withConnection { implicit c =>
      // The query has three levels. datas builds one row per forecast usage with its labels,
      // periods and volumes. datasMat adds the installation's pumps, taken from situations of
      // typesite 7 that began before 1 January of anneeenquete and had not ended before 1 January
      // of the year before. The outer level adds the reservoirs. string_agg skips nulls, so
      // coalescing to 'Inconnu' keeps one entry per joined row and the lists stay aligned. The
      // group by numbers refer to select positions, so moving a column means renumbering them and
      // updating ForecastSurvey.parser. Rows are ordered by the fourth column, ai.identifiant.
      SQL"""select
                    datasMat.*,
                     string_agg(coalesce(apr.capacite::text, 'Inconnu'), ', ')                                          retenues,
                     string_agg(coalesce(apr.identifiant, 'Inconnu'), ', ')                                             retenuesID,
                     string_agg(coalesce(art.nom, 'Inconnu'), ', ')                                                     retenuesTypes
                from (
                select datas.*,
                    string_agg(materiels.code, ', ')                                                       codesUP,
                    string_agg(materiels.noserie, ', ')                                                    nosSerieUP,
                    string_agg(coalesce(cast(pompes.debitfonctionnement as text), 'Inconnu'), ', ')                             debitsfonctionnement,
                    string_agg(coalesce(cast(pompes.debitmaxi as text), 'Inconnu'), ', ')                                       debitsmaxi
                from (select distinct agri_enquetes.libelle                                                                  enquete,
                                agri_enquetes.annee                                                                    anneeenquete,
                                codification,
                                ai.identifiant,
                                agri_usages.description,
                                agri_cultures.libelle                                                                  culture,
                                agri_cultures_familles.libelle                                                         familleCulture,
                                surface,
                                volumedemandeannuel,
                                preleveur.nom                                                                       nomIntervenant,
                                preleveur.siret                                                                     siretIntervenant,
                                getsandrelabel('INTERVENANTS.TYPE_STRUCTURE', cast(preleveur.typestructure as int)) typeStructure,
                                ai.codecommune                                                                         codeCommune,
                                communes.nom                                                                           nomCommune,
                                ai.localisation,
                                parcelle || ' ' || section as                                                          parcelle_Cadastre,
                                parcelle,
                                section,
                                bv.nom                                                                                 bv,
                                uge1.identifiant                                                                       idUGE,
                                uge1.nom                                                                               nomUGE,
                                uge2.identifiant                                                                       idSousUGE,
                                uge2.nom                                                                               nomSousUGE,
                                aquiferes.libelle                                                                      aquifere,
                                getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', agri_prel.typeprelevement)                typePrelevement,
                                case
                                    when agri_prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO', cast(agri_prel.natureprelevement as int))
                                    else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                        agri_prel.natureprelevement) end                               naturePrelevement,
                                getsandrelabel('USAGES.TYPES_SOLS', cast(apup.typesol as int))                         typeSol,
                                getsandrelabel('USAGES.PROFONDEUR_SOLS', cast(apup.profondeursol as int))              profondeurSol,
                                nbrotation,
                                LEX_ModesIrrigation.libelle                                                            modeIrrigation,
                                getsandrelabel('USAGES.TYPES', cast(apup.sollicitation as int))                        sollication,
                                apup.commentaires,
                                ai.x,
                                ai.y,
                                getsandrelabel('PIEZOMETRES.TYPEPROJECTION', cast(ai.typeprojection as int)),
                                f_calc_volume_repartition(apup.idusageprevi)                                           repartitionVolume,
                                case
                                    when aepp.codeetat = 1 then 'Utilisé'
                                    when aepp.codeetat = 2 then 'Non utilisé'
                                    when aepp.codeetat = 3 then 'Cloturé'
                                    else 'Statut inconnu' end                                                          statutActuel,
                                case
                                    when adpp.codeetat = 1 then 'Utilisé'
                                    when adpp.codeetat = 2 then 'A clôturer'
                                    when adpp.codeetat = 3 then 'Ajourné'
                                    else 'Statut inconnu' end                                                          statutEnquete,
                                getsandrelabel('USAGES.PERIODES', periodes.idperiode :: int)                           periode,
                                string_agg(distinct getsandrelabel('USAGES.PERIODES_DETAILS', periodes.idnumeroperiode :: int), ', ') saisons,
                                apv.volumeattribue,
                                apv.volumeautorise,
                                ad.commentaires,
                                (((ad.derniereetape * 100) / 4) || ' #$pourcent') as                                    avancement,
                                apup.idusageprevi,
                                rep_legal.nom,
                                string_agg(commune_cp_rep.codepostal, ', '),
                                commune_rep.nom || ' [' || commune_rep.codecommune || ']',
                                rep_legal.adresse,
                                rep_legal.complementadresse,
                                apo.profondeur,
                                ai.codeinstallation,
                                apo.perimetre_modernise,
                                apo.prescriptions_particulieres,
                                apup.volumeetiage,
                                apup.volumesmensuels
                            from agri_prel_usages_previ apup
                                 left join agri_declarations_pt_prel adpp
                                     on (apup.codeinstallation = adpp.codeinstallation and adpp.codeexploitation = apup.idexploitation and adpp.enqueteid = apup.enqueteid)
                                 left join agri_exploitations_points_prelevements aepp
                                     on (aepp.codeexploitation = adpp.codeexploitation and aepp.codeinstallation = adpp.codeinstallation)
                                 left join agri_prel_usages_previ_periodes periodes on (periodes.idusage = apup.idusageprevi)
                                 left join agri_cultures on (apup.idculture = agri_cultures.cid)
                                 left join agri_cultures_familles on (agri_cultures_familles.idfamille = agri_cultures.idfamille)
                                 left join agri_enquetes on (apup.enqueteid = agri_enquetes.id)
                                 left join agri_declarations ad
                                     on (ad.enqueteid = apup.enqueteid and apup.idexploitation = ad.codeexploitation)
                                 inner join aep_installations ai on (apup.codeinstallation = ai.codeinstallation)
                                 left join agri_prel_ouvrages apo on (apo.codeinstallation = apup.codeinstallation)
                                 left join agri_usages on (apup.idusage = agri_usages.idusage)
                                 left join agri_exploitations on (apup.idexploitation = agri_exploitations.codeexploitation)
                                 left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
                                 left join intervenants preleveur on (agri_exploitations.codegestionnaire = preleveur.codeintervenant)
                                 left join communes on (ai.codeCommune = communes.codecommune)
                                 left join lien_installations_info_geo
                                     on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                 left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
                                 left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                 left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                 left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
                                 left join agri_usages_modes_irrigation LEX_ModesIrrigation
                                     on (apup.modeirrigation = LEX_ModesIrrigation.id)
                                 left join agri_prel_volumes apv
                                     on (apv.codeinstallation = apup.codeinstallation and apup.idexploitation = apv.idexploitation and
                                 apv.idenquete = ad.enqueteid and apv.idusageprevi = apup.idusageprevi)
                                 left join agri_exploitations_intervenants aei
                                     on (aei.codeexploitation = apup.idexploitation and aei.typeintervenant = -1)
                                 left join contacts rep_legal on (rep_legal.codecontact = coalesce(aei.codecontact, preleveur.representantlegal))
                                 left join communes commune_rep on (commune_rep.codecommune = rep_legal.codecommune)
                                 left join communes_cp commune_cp_rep on (commune_cp_rep.codecommune = rep_legal.codecommune)
                            where apup.anneeencours is not true #$conditions
                            group by 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 32, 33, 34,
                                35, 36, 37, 38, 39, 41, 42, 43, 44,45,46, avancement, apup.idusageprevi, aei.codecontact, apup.sollicitation,
                                commune_rep.nom, commune_rep.codecommune, rep_legal.adresse, rep_legal.complementadresse,
                                preleveur.rue, preleveur.complementadresse, preleveur.codepostal, rep_legal.nom, apo.profondeur, apv.volumeattribue,
                                apv.volumeautorise, ad.commentaires, ai.codeinstallation, apo.perimetre_modernise, apo.prescriptions_particulieres,
                                apup.volumeetiage, apup.volumesmensuels
                            order by 4) datas
                             left join mat_divers_situations as mds
                                     on (datas.codeinstallation = mds.codesite and
                                         mds.typesite = 7 and
                                         (mds.datesituation <
                                            to_date(concat(datas.anneeenquete, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR
                                          mds.datesituation is null) and
                                         (mds.datefinsituation >=
                                            to_date(concat(datas.anneeenquete - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR
                                          mds.datefinsituation is null))
                             left join mat_divers materiels on (materiels.id = mds.id)
                             left join mat_pompes pompes on (pompes.id = materiels.id)
                group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,
                                 datas.perimetre_modernise, datas.prescriptions_particulieres, datas.volumeetiage, datas.volumesmensuels) as datasMat
                 left join agri_prel_reservoirs apr on (datasMat.codeinstallation = apr.codeinstallation)
                 left join agri_retenues_types art on (art.id = apr.typereservoir)
                    group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60, apr.codeinstallation
                order by 4;""".as(ForecastSurvey.parser.*)
    }
  }

  /**
   * Lists a survey's usages flagged anneeencours, the reverse of the forecast filter. annee is
   * shown as the survey year minus one, and pumps and reservoirs are aggregated per usage.
   */
  def getActualUseSurveys(idSurvey: Long): Seq[ActualUseSurvey] = {
    database.withConnection { implicit c =>
      // The inner query yields one row per combination of usage, pump and reservoir. The inner
      // join on mat_pompes drops usages whose installation has no pump situation of typesite 7 in
      // the window before the survey year. The outer query groups on the remaining columns, turns
      // pump codes, serial numbers and flows into comma lists, sums capacite over all grouped
      // rows, and lists distinct reservoir identifiers and types. Null pump values are not
      // replaced here, so a list can hold fewer entries than there are pumps.
      SQL"""select enquete,
                     annee,
                     codification,
                     identifiant,
                     usage,
                     culture,
                     familleCulture,
                     surface,
                     nomIntervenant,
                     siret,
                     typeIntervenant,
                     codecommune,
                     nomCommune,
                     lieudit,
                     parcelle_Cadastre,
                     parcelle,
                     section,
                     bv,
                     ugeID,
                     ugeNom,
                     sugeID,
                     sugeNom,
                     aquifere,
                     typePrelevement,
                     naturePrelevement,
                     modeirrigation,
                     string_agg(codeUP, ', ')                            UPs,
                     string_agg(noSerieUP, ', ')                         noSerie,
                     string_agg(cast(debitfonctionnement as text), ', ') debitsFonct,
                     string_agg(cast(debitmaxi as text), ', ')           debitsMax,
                     sollication,
                     typeSol,
                     profondeurSol,
                     volumereel,
                     commentaire,
                     sum(retenue)                                        retenues,
                     string_agg(distinct retenuesID, ', ')               retenuesID,
                     string_agg(distinct retenuesTypes, ', ')            retenuesTypes,
                     profondeur,
                     perimetre_modernise,
                     prescriptions_particulieres,
                     avancement
              from (select distinct agri_enquetes.libelle                                                     enquete,
                                    agri_enquetes.annee - 1                                                   annee,
                                    codification                                                              codification,
                                    ai.identifiant                                                            identifiant,
                                    agri_usages.description                                                   usage,
                                    agri_cultures.libelle                                                     culture,
                                    agri_cultures_familles.libelle                                            familleCulture,
                                    surface                                                                   surface,
                                    intervenants.nom                                                          nomIntervenant,
                                    intervenants.siret                                                        siret,
                                    getsandrelabel('INTERVENANTS.TYPE_STRUCTURE', intervenants.typeStructure::int) typeIntervenant,
                                    ai.codecommune                                                            codecommune,
                                    communes.nom                                                              nomCommune,
                                    ai.localisation                                                           lieudit,
                                    parcelle || ' ' || section as                                             parcelle_Cadastre,
                                    parcelle,
                                    section,
                                    bv.nom                                                                    bv,
                                    uge1.identifiant                                                          ugeID,
                                    uge1.nom                                                                  ugeNom,
                                    uge2.identifiant                                                          sugeID,
                                    uge2.nom                                                                  sugeNom,
                                    aquiferes.libelle                                                         aquifere,
                                    getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', agri_prel.typeprelevement) typePrelevement,
                                    case
                                      when agri_prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO', agri_prel.natureprelevement)
                                      when agri_prel.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU', agri_prel.natureprelevement)
                                      else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', agri_prel.natureprelevement) end                                       naturePrelevement,
                                    LEX_ModesIrrigation.libelle                                               modeirrigation,
                                    materiels.code                                                            codeUP,
                                    materiels.noserie                                                         noSerieUP,
                                    pompes.debitfonctionnement                                                debitfonctionnement,
                                    pompes.debitmaxi                                                          debitmaxi,
                                    getsandrelabel('USAGES.TYPES', cast(apup.sollicitation as int))           sollication,
                                    getsandrelabel('USAGES.TYPES_SOLS', cast(apup.typesol as int))            typeSol,
                                    getsandrelabel('USAGES.PROFONDEUR_SOLS', cast(apup.profondeursol as int)) profondeurSol,
                                    apup.volumedemandeannuel                                                  volumereel,
                                    apup.commentaires                                                         commentaire,
                                    apr.capacite                                                              retenue,
                                    apr.identifiant                                                           retenuesID,
                                    art.nom                                                                   retenuesTypes,
                                    apo.profondeur,
                                    apo.perimetre_modernise,
                                    apo.prescriptions_particulieres,
                                    (((decla.derniereetape * 100) / 4) || ' #$pourcent')                      avancement
                      from agri_prel_usages_previ apup
                           inner join agri_declarations decla
                                  on (apup.idexploitation = decla.codeexploitation AND decla.enqueteid = $idSurvey)
                           left join agri_cultures on (apup.idculture = agri_cultures.cid)
                           left join agri_cultures_familles on (agri_cultures_familles.idfamille = agri_cultures.idfamille)
                           inner join agri_enquetes on (apup.enqueteid = agri_enquetes.id)
                           inner join aep_installations ai on (apup.codeinstallation = ai.codeinstallation)
                           left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                           inner join agri_usages on (apup.idusage = agri_usages.idusage)
                           inner join agri_exploitations on (apup.idexploitation = agri_exploitations.codeexploitation)
                           left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
                           left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
                           left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
                           left join communes on (ai.codeCommune = communes.codecommune)
                           left join lien_installations_info_geo
                                  on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                           left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                           left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                           left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
                           left join agri_usages_modes_irrigation LEX_ModesIrrigation
                                  on (apup.modeirrigation = LEX_ModesIrrigation.id)
                           left join mat_divers_situations as mds
                                  on (ai.codeinstallation = mds.codesite and
                                      mds.typesite = 7 and
                                      (mds.datesituation <
                                        to_date(concat(agri_enquetes.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR
                                       mds.datesituation is null) and
                                      (mds.datefinsituation >=
                                        to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR
                                       mds.datefinsituation is null))
                           left join mat_divers materiels on (materiels.id = mds.id)
                           inner join mat_pompes pompes on (pompes.id = materiels.id)
                           left join agri_prel_reservoirs apr on (ai.codeinstallation = apr.codeinstallation)
                           left join agri_retenues_types art on (art.id = apr.typereservoir)
                          where anneeencours = true
                        and agri_enquetes.id = $idSurvey
                          order by 1, 2, 3, 4) as datas
              group by enquete, annee, codification, identifiant, usage, culture, familleCulture, surface, nomIntervenant, siret,
                       typeIntervenant, codecommune, nomCommune,
                       lieudit, parcelle_Cadastre, parcelle, section, bv, ugeID, ugeNom, sugeID, sugeNom, aquifere, typePrelevement,
                       naturePrelevement,
                       modeirrigation, sollication, typeSol, profondeurSol, volumereel, commentaire, profondeur, perimetre_modernise,
                       prescriptions_particulieres, avancement;""".as(ActualUseSurvey.parser.*)
    }
  }

  /**
   * Lists the measured consumption of a survey's declared points: counter-based figures for each
   * counter on each pump, plus 'Estimation' rows taken from chronicles of materials situated on
   * the points. Points with codeetat 2 are left out of both parts.
   */
  def getActualConsumptionSurveys(idSurvey: Long): Seq[ActualConsumptionSurvey] = {
    // The UNION needs both branches to produce the same number of columns in the same order, and
    // ActualConsumptionSurvey.parser reads that shared layout. A column added to one branch
    // therefore needs a null or a value at the same position in the other. UNION also removes
    // identical rows, and the result is sorted by its first six columns.
    database.withConnection { implicit c =>
      // The first branch takes pump situations (typesite 7) on each declared installation and
      // counter situations (typesite 8) on those pumps. Each must have begun before 1 January of
      // annee and not ended before the period starts, the period year being annee - 1 for
      // typeenquete 1 and annee otherwise. indexorvolume joins the first and last index of the
      // period, and the volume applies the counter's coefflecture. The exists clause keeps
      // counters with a chronicle inside the period. The second branch keeps chronicles dated in
      // the period or undated, showing the rounded measure.
      SQL"""select enq.libelle,
                   enq.annee,
                   codification,
                   situ_pompes.libellesite             point,
                   situ_compteurs.libellesite          pompe,
                   mat_divers.code                     compteur,
                   'Index :'
                       || f_calc_premier_index(mat_divers.id, to_date(concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-01-01 00:00:00'),
                                                 'YYYY-MM-DD HH24:mi:ss')) || '/'
                       || f_calc_dernier_index(mat_divers.id,
                                               to_date(concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'))
                                               indexorvolume,
                   to_date(concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss'),
                   to_date(concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'),
                   f_calc_volume_reel(mat_divers.id, coefflecture,
                                      to_date(concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss'),
                                      to_date(concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss')),
                   coefflecture,
                   intervenants.nom,
                   intervenants.siret,
                   LEX_type_intervenants.libelle,
                   ai.codecommune,
                   communes.nom,
                   parcelle || ' ' || section as       parcelle_Cadastre,
                   parcelle,
                   section,
                   bv.nom                              bv,
                   uge1.identifiant                    ugeID,
                   uge1.nom                            ugeNom,
                   uge2.identifiant                    sugeID,
                   uge2.nom                            sugeNom,
                   LEX_TypePrelevement.libelle         typePrelevement,
                   case
                       when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                       else LEX_Nature_ESU.libelle end naturePrelevement,
                   aremPump.repartition || ' #$pourcent' repPump,
                   aremCounter.repartition || ' #$pourcent' repCounter,
                   apo.profondeur,
                   apo.perimetre_modernise,
                   apo.prescriptions_particulieres,
                   ai.x,
                   ai.y,
                   getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection
            from agri_enquetes enq
                     inner join agri_declarations_pt_prel on (enq.id = agri_declarations_pt_prel.enqueteid and agri_declarations_pt_prel.codeetat <> 2)
                     inner join agri_exploitations
                                on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
                     inner join mat_divers_situations as situ_pompes
                                on (agri_declarations_pt_prel.codeinstallation = situ_pompes.codesite and
                                    situ_pompes.typesite = 7 and (situ_pompes.datesituation <
                                      to_date(concat(enq.annee, '-01-01 00:00:00'),
                                              'YYYY-MM-DD HH24:mi:ss') or
                                      situ_pompes.datesituation is null) and
                                    (situ_pompes.datefinsituation >=
                                     to_date(concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                     situ_pompes.datefinsituation is null))
                     inner join mat_divers_situations as situ_compteurs
                                on (situ_pompes.id = situ_compteurs.codesite and situ_compteurs.typesite = 8 and
                                    (situ_compteurs.datesituation <
                                     to_date(concat(enq.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                     situ_compteurs.datesituation is null) and (situ_compteurs.datefinsituation >= to_date(
                                        concat(case when enq.typeenquete = 1 then enq.annee - 1 else enq.annee end, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
                                                                                    situ_compteurs.datefinsituation is null))
                     inner join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
                     left join agri_repartition_exploitation_materiel aremPump on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and aremPump.typelien = 1 and aremPump.codeexploitation = agri_exploitations.codeexploitation)
                     left join agri_repartition_exploitation_materiel aremCounter on (situ_compteurs.codesite = aremCounter.idelement1 and situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2 and aremCounter.codeexploitation = agri_exploitations.codeexploitation)
                     inner join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                     left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                     inner join mat_divers on (situ_compteurs.id = mat_divers.id)
                     inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                     left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
                     left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                      LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                     left join communes on (ai.codeCommune = communes.codecommune)
                     left join lien_installations_info_geo
                               on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                     left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
                     left join bassins_versants bv on (bv.codebv = instbv.codebv)
                     left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                     left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                     left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                    LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                     left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                               LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                               agri_prel.typeprelevement = 1)
                     left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                               LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                               agri_prel.typeprelevement = 2)

            where enq.id = $idSurvey
              and exists(select idmateriel
                from mat_chroniques
                where
                  idmateriel = mat_divers.id
              and dateMesure >= to_date(concat(case
            when enq.typeenquete = 1 then enq.annee - 1
            else enq.annee end
            , '-01-01 00:00:00')
                , 'YYYY-MM-DD HH24:mi:ss')
              and datemesure <= to_date(concat(case
            when enq.typeenquete = 1 then enq.annee - 1
            else enq.annee end
            , '-12-31 23:59:59')
                , 'YYYY-MM-DD HH24:mi:ss')
                limit 1)
            union
            (select enq.libelle,
                    enq.annee,
                    codification,
                    situ_pompes.libellesite             point,
                    mat_divers.code                     pompe,
                    null,
                    'Estimation'                        indexorvolume,
                    datemesure,
                    mc.datefin,
                    round(mesure),
                    null,
                    intervenants.nom,
                    intervenants.siret,
                    LEX_type_intervenants.libelle,
                    ai.codecommune,
                    communes.nom,
                    parcelle || ' ' || section as       parcelle_Cadastre,
                    parcelle,
                    section,
                    bv.nom                              bv,
                    uge1.identifiant                    ugeID,
                    uge1.nom                            ugeNom,
                    uge2.identifiant                    sugeID,
                    uge2.nom                            sugeNom,
                    LEX_TypePrelevement.libelle         typePrelevement,
                    case
                        when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                        else LEX_Nature_ESU.libelle end naturePrelevement,
                    aremPump.repartition || ' #$pourcent' repPump,
                null repCounter,
                apo.profondeur,
                apo.perimetre_modernise,
                apo.prescriptions_particulieres,
                ai.x,
                ai.y,
                getsandrelabel('PIEZOMETRES.TYPEPROJECTION', ai.typeprojection::int) typeprojection
            from mat_chroniques mc
                inner join mat_divers on (mc.idmateriel = mat_divers.id)
                left join mat_divers_situations as situ_pompes
                on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                inner join agri_declarations_pt_prel on (situ_pompes.codesite = agri_declarations_pt_prel.codeinstallation and agri_declarations_pt_prel.codeetat <> 2)
                inner join agri_enquetes enq on (agri_declarations_pt_prel.enqueteid = enq.id)
                inner join agri_exploitations
                on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
                left join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
                left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
                left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                left join communes on (ai.codeCommune = communes.codecommune)
                left join lien_installations_info_geo on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
                left join agri_repartition_exploitation_materiel aremPump on (situ_pompes.codesite = aremPump.idelement1 and
                                                                              situ_pompes.id = aremPump.idelement2 and aremPump.typelien = 1 and aremPump.codeexploitation = agri_exploitations.codeexploitation)
                left join bassins_versants bv on (bv.codebv = instbv.codebv)
                left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                agri_prel.typeprelevement = 1)
                left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                agri_prel.typeprelevement = 2)
            where enq.id = $idSurvey
              and (mc.datemesure is null OR
                (mc.datemesure >= to_date(concat(case
            when enq.typeenquete = 1 then enq.annee - 1
            else enq.annee end
            , '-01-01 00:00:00')
                , 'YYYY-MM-DD HH24:mi:ss')
              AND mc.datemesure <= to_date(concat(case
            when enq.typeenquete = 1 then enq.annee - 1
            else enq.annee end
            , '-12-31 23:59:59')
                , 'YYYY-MM-DD HH24:mi:ss'))))
            order by 1, 2, 3, 4, 5, 6;""".as(ActualConsumptionSurvey.parser.*)
    }
  }
}
