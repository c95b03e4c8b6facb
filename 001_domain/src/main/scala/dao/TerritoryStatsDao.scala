/*
 * Reads water withdrawal volumes for a management unit (uge) with Anorm SQL and shapes them into
 * per-point, per-usage, per-farm, per-commune and per-unit totals, plus a bundle of station series
 * for irrigation figures. Requested volumes come from agri_prel_usages_previ, attributed and
 * authorized volumes from agri_prel_volumes, and consumed volumes from meter situations passed
 * through the database function f_calc_volume_reel over a date window. The four detail queries
 * take the caller's connection, so getUgeAllVolumesStatsByDate can run them in one transaction,
 * while the per-unit methods each open their own connection. Each query over requested volumes
 * narrows usages through the usagesInTerritoryCalcul parameter, which is read before that query
 * and spliced in as raw SQL.
 */
package dao

import javax.inject.Inject

import anorm._
import domain.territory._
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsStationLinkDao
import fr.belrabex.utils.StringUtil
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Play injects all four dependencies. The Database is marked implicit, and the methods open
 * connections from it directly with withConnection or withTransaction. The parameter DAO supplies
 * the usage filter, the station-link DAO supplies the stations of a unit, and TerritoryRseauDao
 * builds the measurement series used by getIrrigEfficiencyByUGE.
 */
class TerritoryStatsDao @Inject()(implicit database: Database, sieauParametersDao: SieauParametersDao,
                                  managementUnitsStationLinkDao: ManagementUnitsStationLinkDao,
                                  territoryRseauDao: TerritoryRseauDao) {

  /**
   * Returns the four detail breakdowns of one unit as a tuple in a fixed order: points, usages,
   * samplers, cities. Callers destructure it by position, so that order must not change.
   */
  def getUgeAllVolumesStatsByDate(uge: Long, startDate: DateTime, endDate: DateTime):
  (Seq[UgePointVolume], Seq[UgeUsageVolume], Seq[UgeSamplerVolume], Seq[UgeCityVolume]) = {
    // Only startDate gives the year. If the window runs from November 2022 to February 2023,
    // requested and attributed volumes are still those of 2022, while consumed volumes cover the
    // whole window.
    val year: Long = startDate.getYear

    // All four queries share one connection and one transaction, so they read a consistent state.
    // Scala evaluates tuple elements left to right, so they run in that order. If any query
    // throws, the transaction is rolled back and nothing is returned.
    database.withTransaction { implicit c =>
      (getUgeVolumesByPoint(uge, year, startDate, endDate), getUgeVolumesByUsage(uge, year, startDate, endDate),
        getUgeVolumesBySampler(uge, year, startDate, endDate), getUgeVolumesByCity(uge, year, startDate, endDate))
    }
  }

  /**
   * The connection is passed in rather than opened here, so this query can join the caller's
   * transaction. One row is produced per withdrawal point of the unit.
   */
  def getUgeVolumesByPoint(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)(implicit c: java.sql.Connection)
  : Seq[UgePointVolume] = {

    // The parameter is read again on every call. A missing parameter, or one whose value is empty,
    // gives None and therefore no usage filter.
    val paramValue = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match{
      case Some(param) => param.value
      case _ => None
    }
    // Builds the raw SQL fragment that restricts requested volumes to chosen usage ids. A value
    // containing "all" anywhere, such as "all" or "all 3", means no filter. Otherwise the value is
    // split on spaces. For example "3 7" gives ids 3 and 7, and the fragment becomes "and
    // apup.idusage in (" followed by StringUtil.inList of those ids and ")".
    val paramsSQL = paramValue match {
      case Some(value: String) => if (value.contains("all")){
        ""
      } else {
        // Repeated spaces leave empty tokens, and the filter drops them. Any other token that is
        // not an integer makes toInt throw a NumberFormatException, and the whole query fails
        // before it reaches the database.
        val ids = value.split(" ").filter(!_.isEmpty).map(_.toInt)
        // If the value holds only spaces, no ids are left, and an empty fragment avoids emitting
        // "in ()", which is invalid SQL.
        if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
      }
      case _ => ""
    }

    // Three branches are unioned, each filling its own volume columns and leaving the others null.
    // data1 holds attributed and authorized volumes, data2 holds requested volumes, and data3
    // holds metered consumption. The outer sums then merge them into one row per point, because
    // SQL sum skips nulls. uge and dates are bound parameters, while #$paramsSQL is pasted
    // verbatim. Meters are reached through two steps of mat_divers_situations: type 7 rows whose
    // codesite is the installation, then type 8 rows whose codesite is that row's id. Both must
    // overlap the window: they start before endDate and end on or after startDate, and a null date
    // is treated as open.
    SQL"""select code,
           nom,
           commune,
           typeprelevement,
           natureprelevement,
           codeparcelle,
           x,
           y,
           typeprojection,
           sum(allDatas.volumedemande)  as volumedemande,
           sum(allDatas.volumeattribue) as volumeattribue,
           sum(allDatas.volumeautorise) as volumeautorise,
           sum(allDatas.volumeconsomme) as volumeconsomme
        from (select *
          from (select ai.identifiant                              as code,
                   ai.nom                                      as nom,
                   '[' || c.codecommune || ']' || ' ' || c.nom as commune,
                   ap.typeprelevement,
                   ap.natureprelevement,
                   geo.parcelle || ' ' || geo.section          as codeparcelle,
                   ai.x,
                   ai.y,
                   ai.typeprojection,
                   null::real                                  as volumedemande,
                   sum(apv.volumeattribue)                     as volumeattribue,
                   sum(apv.volumeautorise)                     as volumeautorise,
                   null::real                                  as volumeconsomme
            from agri_prel_volumes apv
                 inner join aep_installations ai
                    on (apv.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
                 left join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
                 left join lien_installations_info_geo geo on (geo.codeinstallation = ai.codeinstallation)
                 inner join communes c on (ai.codecommune = c.codecommune)
            where apv.anneedemande = $year
            group by ai.identifiant, ai.nom, c.codecommune, c.nom, ap.typeprelevement, ap.natureprelevement, ai.nom,
              geo.parcelle, geo.section, ai.x, ai.y, ai.typeprojection
            order by ai.identifiant) as data1
          union
          select *
          from (select ai.identifiant                              as code,
                   ai.nom                                      as nom,
                   '[' || c.codecommune || ']' || ' ' || c.nom as commune,
                   ap.typeprelevement,
                   ap.natureprelevement,
                   geo.parcelle || ' ' || geo.section          as codeparcelle,
                   ai.x,
                   ai.y,
                   ai.typeprojection,
                   sum(apup.volumedemandeannuel)               as volumedemande,
                   null::real                                  as volumeattribue,
                   null::real                                  as volumeautorise,
                   null::real                                  as volumeconsomme
            from agri_prel_usages_previ apup
                 inner join aep_installations ai
                    on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
                 inner join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
                 left join lien_installations_info_geo geo on (geo.codeinstallation = ai.codeinstallation)
                 inner join communes c on (ai.codecommune = c.codecommune)
            where apup.anneedemande = $year
              and apup.anneeencours is not true #$paramsSQL
            group by ai.identifiant, ai.nom, c.codecommune, c.nom, ap.typeprelevement, ap.natureprelevement, ai.nom,
              geo.parcelle, geo.section, ai.x, ai.y, ai.typeprojection
            order by ai.identifiant) as data2
          union
          select data3.code,
             data3.nom,
             data3.commune,
             typeprelevement,
             natureprelevement,
             data3.codeparcelle,
             x,
             y,
             typeprojection,
             data3.volumedemande,
             data3.volumeattribue,
             data3.volumeautorise,
             sum(data3.volumeconsomme)
          from (select distinct ai.identifiant                              as code,
                  ai.nom                                      as nom,
                  '[' || c.codecommune || ']' || ' ' || c.nom as commune,
                  ap.typeprelevement,
                  ap.natureprelevement,
                  geo.parcelle || ' ' || geo.section          as codeparcelle,
                  ai.x,
                  ai.y,
                  ai.typeprojection,
                  null::real                                  as volumedemande,
                  null::real                                  as volumeattribue,
                  null::real                                  as volumeautorise,
                  mds_count.id,
                  coalesce(f_calc_volume_reel(mds_count.id,
                    coalesce(counter.coefflecture, 1),
                    ${startDate.toDate},6,
                    ${endDate.toDate},4), 0)          as volumeconsomme
            from agri_exploitations_points_prelevements aepp
                 left join agri_prel_usages_previ apup on (apup.codeinstallation = aepp.codeinstallation and
                   apup.idexploitation = aepp.codeexploitation and
                   apup.anneedemande = $year
                and apup.anneeencours is not true #$paramsSQL)
                 inner join aep_installations ai
                    on (aepp.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
                 left join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
                 left join lien_installations_info_geo geo on (geo.codeinstallation = ai.codeinstallation)
                 left join communes c on (ai.codecommune = c.codecommune)
                 inner join mat_divers_situations mds
                    on (mds.typesite = 7 AND
                      mds.codesite = ai.codeinstallation AND
                      (mds.datesituation is null or mds.datesituation < ${endDate.toDate}) AND
                      (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
                 inner join mat_divers_situations mds_count
                    on (mds_count.typesite = 8 AND
                      mds_count.codesite = mds.id AND
                      (mds_count.datesituation is null or mds_count.datesituation < ${endDate.toDate}) AND
                      (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
                 left join mat_comptages counter on (counter.codeinstallation = mds_count.id)) as data3
          group by data3.code, data3.nom, data3.commune, typeprelevement, natureprelevement, data3.codeparcelle, x, y,
             typeprojection, data3.volumedemande, data3.volumeattribue, data3.volumeautorise, data3.volumeconsomme,
             data3.code, data3.nom, data3.commune, data3.codeparcelle, data3.volumedemande, data3.volumeattribue,
             data3.volumeautorise
          order by 1
         ) as allDatas
        group by code, nom, commune, typeprelevement, natureprelevement, codeparcelle, x, y, typeprojection
        order by code;
    """.as(UgePointVolume.parser.*)
  }


  /**
   * Each of the four calls opens its own connection, unlike getUgeAllVolumesStatsByDate. Each query
   * sums the whole unit into one row, with null volumes when the uge has no data for the year.
   */
  def getVolumesBySubManagementUnitByDate(uge: Long, startDate: DateTime, endDate: DateTime):UgeVolumes = {
    // The requested, attributed and authorized volumes use only the calendar year of startDate.
    // Only the consumed volume uses the exact startDate to endDate window.
    val askedVolumes = getAskedVolumesManagementUnitByYear(uge, startDate.getYear)
    val attributedVolumes = getAttributedVolumesManagementUnitByYear(uge, startDate.getYear)
    val authorizedVolumes = getAuthorizedVolumesManagementUnitByYear(uge, startDate.getYear)
    val consumedVolumes = getConsumedVolumesManagementUnitByDate(uge, startDate, endDate)
    // The four results are passed to UgeVolumes by position, in the order requested, attributed,
    // authorized, consumed.
    UgeVolumes(askedVolumes, attributedVolumes, authorizedVolumes, consumedVolumes)
  }

  /**
   * One row per usage description and category, labelled 'Inconnu' when absent. The consumed
   * branch inner-joins mat_comptages, so meters without a counter row are left out, and
   * coefflecture is passed as is rather than defaulted to 1. Situation windows overlap
   * [startDate, endDate) as in the point query.
   */
  def getUgeVolumesByUsage(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)
                          (implicit c: java.sql.Connection): Seq[UgeUsageVolume] = {

    // This is the same usage-filter rule as for points: "all" or a missing value means no filter,
    // and space-separated ids restrict apup.idusage. It is applied to the requested branch and
    // also inside the join of the consumed branch.
    val paramValue = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match{
      case Some(param) => param.value
      case _ => None
    }
    val paramsSQL = paramValue match {
      case Some(value: String) => if (value.contains("all")){
        ""
      } else {
        val ids = value.split(" ").filter(!_.isEmpty).map(_.toInt)
        if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
      }
      case _ => ""
    }

    // In the requested branch, usages come from an inner join on agri_usages, so requested lines
    // with an unknown idusage are dropped. In the consumed branch, agri_usages is left-joined, and
    // a missing description or category is shown as 'Inconnu'. The final grouping merges the two
    // branches by description and category, so each usage gets one row carrying both the requested
    // and the consumed total.
    SQL"""select coalesce(description, 'Inconnu'), coalesce(category, 'Inconnu'),
            sum(allDatas.volumedemande)  as volumedemande,
            sum(allDatas.volumeconsomme) as volumeconsomme
        from (select au.description,
               LEX_CatUsage.libelle          as category,
               sum(apup.volumedemandeannuel) as volumedemande,
               null                          as volumeconsomme
          from agri_prel_usages_previ apup
               inner join aep_installations ai
                on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
               inner join agri_usages au on (apup.idusage = au.idusage)
               left join codes_sandre LEX_CatUsage
                 on (au.categorieusage = LEX_CatUsage.code and LEX_CatUsage.champ = 'USAGES.CATEGORIE')
          where apup.anneedemande = $year and apup.anneeencours is not true #$paramsSQL
          group by au.description, category
          union
          select coalesce(description, 'Inconnu'), coalesce(category, 'Inconnu'), null::real as volumedemande, sum(coalesce(volumeconsomme, 0)) as volumeconsomme
            from (select distinct au.description,
                  LEX_CatUsage.libelle                                       as category,
                  mds_count.id,
                  f_calc_volume_reel(mds_count.id,
                     counter.coefflecture,
                     ${startDate.toDate},6,
                     ${endDate.toDate},4) as volumeconsomme
                from agri_exploitations_points_prelevements aepp
                   left join agri_prel_usages_previ apup on (apup.codeinstallation = aepp.codeinstallation and apup.idexploitation = aepp.codeexploitation and apup.anneedemande = $year
                  and apup.anneeencours is not true #$paramsSQL)
                   inner join aep_installations ai
                    on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
                   left join agri_usages au on (apup.idusage = au.idusage)
                   inner join mat_divers_situations mds
                    on (mds.typesite = 7 AND mds.codesite = ai.codeinstallation AND (mds.datesituation is null or mds.datesituation < ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
                   inner join mat_divers_situations mds_count
                    on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation < ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
                   inner join mat_comptages counter on (counter.codeinstallation = mds_count.id)
                   left join codes_sandre LEX_CatUsage
                    on (au.categorieusage = LEX_CatUsage.code and LEX_CatUsage.champ = 'USAGES.CATEGORIE')) as consummedDatas
          group by description, category, volumedemande
         ) as allDatas
        group by allDatas.description, allDatas.category
        order by allDatas.description;
    """.as(UgeUsageVolume.parser.*)
  }

  /**
   * Groups the unit's volumes by farm (agri_exploitations.codification) and shows the contact
   * details of the farm's manager. Unlike the point, usage and city queries, it matches
   * installations only through ai.codesousuge, so installations tied to the unit only through
   * codeuge are not counted here.
   */
  def getUgeVolumesBySampler(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)
                            (implicit c: java.sql.Connection): Seq[UgeSamplerVolume] = {

    // This is the same usage-filter construction again. Here it restricts only the requested
    // branch, because the consumed branch does not join agri_prel_usages_previ.
    val paramValue = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match{
      case Some(param) => param.value
      case _ => None
    }
    val paramsSQL = paramValue match {
      case Some(value: String) => if (value.contains("all")){
        ""
      } else {
        val ids = value.split(" ").filter(!_.isEmpty).map(_.toInt)
        if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
      }
      case _ => ""
    }

    // The requested branch inner-joins communes through the manager's commune, so a farm whose
    // manager has no matching commune loses its requested volume. The consumed branch left-joins
    // communes, keeping such a farm with a null commune. Telephone, mobile and email are part of
    // every grouping key, so the two branches merge only when all of them match. The consumed
    // branch sums f_calc_volume_reel over every meter row of the farm, with a missing coefficient
    // read as 1, and turns a null total into 0.
    SQL"""select code, preleveur, commune, telephone, portable, email,
           sum(allDatas.volumedemande)  as volumedemande,
           sum(allDatas.volumeconsomme) as volumeconsomme
        from (select ae.codification                                                              as code,
                 i.nom                                                                        as preleveur,
                 '[' || c.codecommune || ']' || ' ' || c.nom                                  as commune,
                 i.telephone,
                 i.portable,
                 i.email,
                 sum(apup.volumedemandeannuel)                                                  as volumedemande,
                 null as volumeconsomme
          from agri_prel_usages_previ apup
               inner join aep_installations ai on (apup.codeinstallation = ai.codeinstallation AND ai.codesousuge = $uge)
               inner join agri_exploitations ae on (apup.idexploitation = ae.codeexploitation)
               inner join intervenants i on (i.codeintervenant = ae.codegestionnaire)
               inner join communes c on (i.codecommune = c.codecommune)
          where apup.anneedemande = $year and apup.anneeencours is not true #$paramsSQL
          group by ae.codification, i.nom, c.codecommune, c.nom, i.telephone, i.portable, i.email
          union
          select ae.codification                                                              as code,
                   i.nom                                                                        as preleveur,
                   '[' || c.codecommune || ']' || ' ' || c.nom                                  as commune,
                   i.telephone,
                   i.portable,
                   i.email,
                   null                                                  as volumedemande,
                   coalesce(sum(f_calc_volume_reel(mds_count.id,
                               coalesce(counter.coefflecture, 1),
                               ${startDate.toDate},6,
                               ${endDate.toDate},4)), 0) as volumeconsomme
        from agri_exploitations_points_prelevements aepp
                 inner join aep_installations ai on (aepp.codeinstallation = ai.codeinstallation AND ai.codesousuge = $uge)
                 inner join agri_exploitations ae on (aepp.codeexploitation = ae.codeexploitation)
                 inner join intervenants i on (i.codeintervenant = ae.codegestionnaire)
                 inner join mat_divers_situations mds
                    on (mds.typesite = 7 AND mds.codesite = ai.codeinstallation AND (mds.datesituation is null or mds.datesituation < ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
                 inner join mat_divers_situations mds_count
                    on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation < ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
                 left join mat_comptages counter on (counter.codeinstallation = mds_count.id)
                 left join communes c on (i.codecommune = c.codecommune)
        group by ae.codification, i.nom, c.codecommune, c.nom, i.telephone, i.portable, i.email) as allDatas
        group by code, preleveur, commune, telephone, portable, email order by code;
    """.as(UgeSamplerVolume.parser.*)
  }

  /**
   * Attributed, requested and consumed volumes accept installations through codesousuge or codeuge.
   */
  def getUgeVolumesByCity(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)
                         (implicit c: java.sql.Connection): Seq[UgeCityVolume] = {

    // This is the same usage-filter rule. It narrows only the requested branch of the commune
    // query.
    val paramValue = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match{
      case Some(param) => param.value
      case _ => None
    }
    val paramsSQL = paramValue match {
      case Some(value: String) => if (value.contains("all")){
        ""
      } else {
        val ids = value.split(" ").filter(!_.isEmpty).map(_.toInt)
        if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
      }
      case _ => ""
    }

    // Attributed and authorized volumes need an agri_prel row for the installation. Requested
    // volumes do not need one. data3 first keeps distinct installation, meter and commune rows, so
    // each meter counts once per installation. It then sums them per commune through group by
    // 1..5. Installations without a commune fall into a null commune row. The final grouping has
    // no order by, so the order of the rows is left to the database.
    SQL"""select codeInsee,
           commune,
           sum(volumedemande)  as volumedemande,
           sum(volumeattribue) as volumeattribue,
           sum(volumeautorise) as volumeautorise,
           sum(volumeconsomme) as volumeconsomme
        from (select *
          from (select c.codecommune           as codeInsee,
                   c.nom                   as commune,
                   null::real              as volumedemande,
                   sum(apv.volumeattribue) as volumeattribue,
                   sum(apv.volumeautorise) as volumeautorise,
                   null::real              as volumeconsomme
            from agri_prel_volumes apv
                 inner join aep_installations ai
                    on (apv.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
                 inner join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
                 inner join communes c on (ai.codecommune = c.codecommune)
            where apv.anneedemande = $year
            group by c.codecommune
            order by c.codecommune) as data1
          union
          select *
          from (select c.codecommune                 as codeInsee,
                   c.nom                         as commune,
                   sum(apup.volumedemandeannuel) as volumedemande,
                   null::real                    as volumeattribue,
                   null::real                    as volumeautorise,
                   null::real                    as volumeconsomme
            from agri_prel_usages_previ apup
                 inner join aep_installations ai
                    on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
                 inner join communes c on (ai.codecommune = c.codecommune)
            where apup.anneedemande = $year and apup.anneeencours is not true #$paramsSQL
            group by c.codecommune
            order by c.codecommune) as data2
          union
          select data3.codeInsee, data3.commune, data3.volumedemande, data3.volumeattribue, data3.volumeautorise, sum(data3.volumeconsomme)
          from (select distinct aepp.codeinstallation, mds_count.id, c.codecommune                                                                as codeInsee,
                c.codecommune as codecommune,
                c.nom                                                                        as commune,
                null::real                                                                   as volumedemande,
                null::real                                                                   as volumeattribue,
                null::real                                                                   as volumeautorise,
                coalesce(f_calc_volume_reel(mds_count.id,
                       coalesce(counter.coefflecture, 1),
                       ${startDate.toDate},6,
                       ${endDate.toDate},4), 0) as volumeconsomme
            from agri_exploitations_points_prelevements aepp
                 inner join aep_installations ai
                    on (aepp.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
                 left join communes c on (ai.codecommune = c.codecommune)
                 inner join mat_divers_situations mds
                    on (mds.typesite = 7 AND mds.codesite = ai.codeinstallation AND (mds.datesituation is null or mds.datesituation < ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
                 inner join mat_divers_situations mds_count
                    on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation < ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
                 left join mat_comptages counter on (counter.codeinstallation = mds_count.id)
            order by c.codecommune) as data3 group by 1,2,3,4,5) as allDatas
        group by codeInsee, commune;
    """.as(UgeCityVolume.parser.*)
  }

  /**
   * Returns one summary row for the unit idUge: its identifiers, its rounded requested volume for
   * the survey year, and the reservoir capacity matched to it. parser.single requires exactly one
   * row. The outer select aggregates with no group by, so it always yields exactly one row, with
   * null values when nothing matches.
   */
  def getAskedVolumesManagementUnitByYear(idUge: Long, year: Long): VolumeManagementUnit = {
    // This method reads the parameter through getString, not through get with "SIEAU" as the
    // detail queries do. The same "all" or space-separated id rule then builds the filter.
    val paramValue = sieauParametersDao.getString("usagesInTerritoryCalcul")
    val paramsSQL = paramValue match {
      case Some(value: String) => if (value.contains("all")){
        ""
      } else {
        val ids = value.split(" ").filter(!_.isEmpty).map(_.toInt)
        if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
      }
      case _ => ""
    }

    // This opens its own connection. It does not share the transaction of
    // getUgeAllVolumesStatsByDate.
    database.withConnection { implicit c =>
      // The inner query tb_bilan rounds the requested volume per survey, per withdrawal type and
      // per sub-unit. Requested lines are kept only when their survey's annee equals year;
      // anneedemande is not used. The where clause au.codeuge = idUge drops rows whose
      // installation did not match the unit, even though the join is a left join. tb_capacite sums
      // capacity per survey, sub-unit and withdrawal type. It matches only when code_ss_uge is
      // set, so installations tied to the unit through codeuge alone get no capacity. max()
      // collapses the single unit's identifiers.
      SQL"""select max(id_uge), max(nom_uge), max(id_ss_uge), max(nom_ss_uge), sum(volumedemande) volumedemande, sum(capacite) capacite
          from (select agri_enquetes.commentaires      as enquete,
                   au.identifiant             as id_uge,
                   au.nom                     as nom_uge,
                   ss_uge.identifiant              as id_ss_uge,
                   ss_uge.nom                      as nom_ss_uge,
                   codes_sandre.libelle            as type_prelevement,
                   round(sum(volumedemandeannuel)) as volumedemande,
                   ss_uge.codeuge                  as code_ss_uge,
                   typeprelevement,
                   enqueteid
            from agri_prel_usages_previ apup
                 inner join aep_installations ai on (apup.codeinstallation = ai.codeinstallation)
                 left join aep_uge au on ((ai.codesousuge is not null and ai.codesousuge = au.codeuge and au.codeuge = $idUge) or (ai.codeuge is not null and ai.codeuge = au.codeuge and au.codeuge = $idUge))
                 left join aep_uge ss_uge on (ai.codesousuge = ss_uge.codeuge and ss_uge.codeuge = $idUge)
                 left join agri_prel on (ai.codeinstallation = agri_prel.codeinstallation)
                 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
                            champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                 left join agri_enquetes on (apup.enqueteid = agri_enquetes.id)
            where agri_enquetes.id in (select id from agri_enquetes where annee = $year)
              and apup.anneeencours is not true and au.codeuge = $idUge #$paramsSQL
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
                enqueteid) as tb_bilan
               left join (
              select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
              from aep_installations
                   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                   left join agri_prel_reservoirs
                     on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
                   left join agri_declarations_pt_prel
                     on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
              where enqueteid in (select id from agri_enquetes where annee = $year)
              group by enqueteid, codesousuge, typeprelevement
              ) as tb_capacite
                 on (tb_bilan.enqueteid = tb_capacite.enqueteid and
                    tb_bilan.code_ss_uge = tb_capacite.codesousuge and
                    tb_bilan.typeprelevement = tb_capacite.typeprelevement);
       """.as(VolumeManagementUnit.parser.single)
    }
  }

  /**
   * This is the all-units version of getAskedVolumesManagementUnitByYear. It returns one row per
   * unit and sub-unit pair, sorted by unit id, unit name, sub-unit id and sub-unit name.
   */
  def getAskedVolumesManagementUnitsByYear(year: Long): Seq[VolumeManagementUnit] = {
    // The usage filter is built the same way as in the single-unit query. It is applied to the
    // requested lines of every unit.
    val paramValue = sieauParametersDao.getString("usagesInTerritoryCalcul")
    val paramsSQL = paramValue match {
      case Some(value: String) => if (value.contains("all")){
        ""
      } else {
        val ids = value.split(" ").filter(!_.isEmpty).map(_.toInt)
        if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
      }
      case _ => ""
    }

    // This opens its own connection for the one query.
    database.withConnection { implicit c =>
      // Here codeuge and codesousuge are joined separately to aep_uge and its ss_uge alias. An
      // installation with only a sub-unit therefore gives a null id_uge and nom_uge, and rows with
      // no unit at all are kept with null identifiers. The rounded volumes of each survey and
      // type, and the matched capacities, are then summed per pair through group by 1,2,3,4.
      SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(volumedemande) volumedemande, sum(capacite) capacite
          from (select agri_enquetes.commentaires      as enquete,
                   aep_uge.identifiant             as id_uge,
                   aep_uge.nom                     as nom_uge,
                   ss_uge.identifiant              as id_ss_uge,
                   ss_uge.nom                      as nom_ss_uge,
                   codes_sandre.libelle            as type_prelevement,
                   round(sum(volumedemandeannuel)) as volumedemande,
                   ss_uge.codeuge                  as code_ss_uge,
                   typeprelevement,
                   enqueteid
            from agri_prel_usages_previ apup
                 inner join aep_installations on (apup.codeinstallation = aep_installations.codeinstallation)
                 left join aep_uge on (aep_installations.codeuge = aep_uge.codeuge)
                 left join aep_uge as ss_uge on (aep_installations.codesousuge = ss_uge.codeuge)
                 left join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
                            champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                 left join agri_enquetes on (apup.enqueteid = agri_enquetes.id)
            where agri_enquetes.id in (select id from agri_enquetes where annee = $year)
              and apup.anneeencours is not true #$paramsSQL
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
                enqueteid) as tb_bilan
               left join (
              select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
              from aep_installations
                   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                   left join agri_prel_reservoirs
                     on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
                   left join agri_declarations_pt_prel
                     on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
              where enqueteid in (select id from agri_enquetes where annee = $year)
              group by enqueteid, codesousuge, typeprelevement
              ) as tb_capacite
                 on (tb_bilan.enqueteid = tb_capacite.enqueteid and
                    tb_bilan.code_ss_uge = tb_capacite.codesousuge and
                    tb_bilan.typeprelevement = tb_capacite.typeprelevement)
              group by 1,2,3,4 order by 1, 2, 3, 4;
       """.as(VolumeManagementUnit.parser.*)
    }
  }

  /**
   * Returns the rounded attributed volume of unit idUge for the year as one row. No usage filter
   * applies. The year is matched on agri_prel_volumes.anneedemande, but the capacity side is still
   * restricted to surveys whose annee equals year.
   */
  def getAttributedVolumesManagementUnitByYear(idUge: Long, year: Long): VolumeManagementUnit = {

    database.withConnection { implicit c =>
      // The survey key of the volumes is idenquete, and it is matched to tb_capacite.enqueteid
      // together with the sub-unit code and the withdrawal type. If no survey, sub-unit or type
      // matches, the capacity is null. The volume still counts.
      SQL"""select max(id_uge), max(nom_uge), max(id_ss_uge), max(nom_ss_uge), sum(volumeattribue) volumeattribue, sum(capacite) capacite
          from (select agri_enquetes.commentaires      as enquete,
                   au.identifiant             as id_uge,
                   au.nom                     as nom_uge,
                   ss_uge.identifiant              as id_ss_uge,
                   ss_uge.nom                      as nom_ss_uge,
                   codes_sandre.libelle            as type_prelevement,
                   round(sum(volumeattribue))       as volumeattribue,
                   ss_uge.codeuge                  as code_ss_uge,
                   typeprelevement,
                   idenquete
            from agri_prel_volumes
                 inner join aep_installations ai
                    on (agri_prel_volumes.codeinstallation = ai.codeinstallation)
                 left join aep_uge au on ((ai.codesousuge is not null and ai.codesousuge = au.codeuge and au.codeuge = $idUge) or (ai.codeuge is not null and ai.codeuge = au.codeuge and au.codeuge = $idUge))
                 left join aep_uge ss_uge on (ai.codesousuge = ss_uge.codeuge and ss_uge.codeuge = $idUge)
                 left join agri_prel on (ai.codeinstallation = agri_prel.codeinstallation)
                 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
                            champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                 left join agri_enquetes on (agri_prel_volumes.idenquete = agri_enquetes.id)
            where anneedemande = $year and au.codeuge = $idUge
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
                idenquete) as tb_bilan
               left join (
              select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
              from aep_installations
                   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                   left join agri_prel_reservoirs
                     on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
                   left join agri_declarations_pt_prel
                     on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
              where enqueteid in (select id from agri_enquetes where annee = $year)
              group by enqueteid, codesousuge, typeprelevement) as tb_capacite
            on (tb_bilan.idenquete=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement);
       """.as(VolumeManagementUnit.parser.single)
    }
  }

  /**
   * This is the all-units version of getAttributedVolumesManagementUnitByYear. It returns one row
   * per unit and sub-unit pair, sorted on the first four columns.
   */
  def getAttributedVolumesManagementUnitsByYear(year: Long): Seq[VolumeManagementUnit] = {

    database.withConnection { implicit c =>
      // The two sums have no alias, so VolumeManagementUnit.parser must read them by position. The
      // other queries name them volumeattribue and capacite, so a parser that reads by column name
      // would fail here.
      SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(volumeattribue), sum(capacite)
          from (select agri_enquetes.commentaires      as enquete,
                   aep_uge.identifiant             as id_uge,
                   aep_uge.nom                     as nom_uge,
                   ss_uge.identifiant              as id_ss_uge,
                   ss_uge.nom                      as nom_ss_uge,
                   codes_sandre.libelle            as type_prelevement,
                   round(sum(volumeattribue))       as volumeattribue,
                   ss_uge.codeuge                  as code_ss_uge,
                   typeprelevement,
                   idenquete
            from agri_prel_volumes
                 inner join aep_installations
                    on (agri_prel_volumes.codeinstallation = aep_installations.codeinstallation)
                 left join aep_uge on (aep_installations.codeuge = aep_uge.codeuge)
                 left join aep_uge as ss_uge on (aep_installations.codesousuge = ss_uge.codeuge)
                 left join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
                            champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                 left join agri_enquetes on (agri_prel_volumes.idenquete = agri_enquetes.id)
            where anneedemande = $year
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
                idenquete) as tb_bilan
               left join (
              select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
              from aep_installations
                   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                   left join agri_prel_reservoirs
                     on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
                   left join agri_declarations_pt_prel
                     on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
              where enqueteid in (select id from agri_enquetes where annee = $year)
              group by enqueteid, codesousuge, typeprelevement) as tb_capacite
            on (tb_bilan.idenquete=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement)
               group by 1,2,3,4 order by 1,2,3,4;
       """.as(VolumeManagementUnit.parser.*)
    }
  }

  /**
   * Returns the authorized volume of unit idUge in the same single-row form. It mirrors the
   * attributed query, summing volumeautorise instead of volumeattribue.
   */
  def getAuthorizedVolumesManagementUnitByYear(idUge: Long, year: Long): VolumeManagementUnit = {

    database.withConnection { implicit c =>
      // Each survey, type and sub-unit group is rounded before the outer sum. For example, two
      // groups of 10.4 and 10.4 give 20, not 21.
      SQL"""select max(id_uge), max(nom_uge), max(id_ss_uge), max(nom_ss_uge), sum(volumeautorise) volumeautorise, sum(capacite) capacite
          from (select agri_enquetes.commentaires      as enquete,
                   au.identifiant             as id_uge,
                   au.nom                     as nom_uge,
                   ss_uge.identifiant              as id_ss_uge,
                   ss_uge.nom                      as nom_ss_uge,
                   codes_sandre.libelle            as type_prelevement,
                   round(sum(volumeautorise))       as volumeautorise,
                   ss_uge.codeuge                  as code_ss_uge,
                   typeprelevement,
                   idenquete
            from agri_prel_volumes
                 inner join aep_installations ai
                    on (agri_prel_volumes.codeinstallation = ai.codeinstallation)
                 left join aep_uge au on ((ai.codesousuge is not null and ai.codesousuge = au.codeuge and au.codeuge = $idUge) or (ai.codeuge is not null and ai.codeuge = au.codeuge and au.codeuge = $idUge))
                 left join aep_uge ss_uge on (ai.codesousuge = ss_uge.codeuge and ss_uge.codeuge = $idUge)
                 left join agri_prel on (ai.codeinstallation = agri_prel.codeinstallation)
                 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
                            champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                 left join agri_enquetes on (agri_prel_volumes.idenquete = agri_enquetes.id)
            where anneedemande = $year and au.codeuge = $idUge
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
                idenquete) as tb_bilan
               left join (
              select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
              from aep_installations
                   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                   left join agri_prel_reservoirs
                     on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
                   left join agri_declarations_pt_prel
                     on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
              where enqueteid in (select id from agri_enquetes where annee = $year)
              group by enqueteid, codesousuge, typeprelevement) as tb_capacite
            on (tb_bilan.idenquete=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement);
       """.as(VolumeManagementUnit.parser.single)
    }
  }

  /**
   * This is the all-units version for authorized volumes. It returns one row per unit and sub-unit
   * pair, in the same order as the other all-units methods.
   */
  def getAuthorizedVolumesManagementUnitsByYear(year: Long): Seq[VolumeManagementUnit] = {

    database.withConnection { implicit c =>
      // As in the attributed list, the summed columns have no alias and are read by position.
      SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(volumeautorise), sum(capacite)
          from (select agri_enquetes.commentaires      as enquete,
                   aep_uge.identifiant             as id_uge,
                   aep_uge.nom                     as nom_uge,
                   ss_uge.identifiant              as id_ss_uge,
                   ss_uge.nom                      as nom_ss_uge,
                   codes_sandre.libelle            as type_prelevement,
                   round(sum(volumeautorise))       as volumeautorise,
                   ss_uge.codeuge                  as code_ss_uge,
                   typeprelevement,
                   idenquete
            from agri_prel_volumes
                 inner join aep_installations
                    on (agri_prel_volumes.codeinstallation = aep_installations.codeinstallation)
                 left join aep_uge on (aep_installations.codeuge = aep_uge.codeuge)
                 left join aep_uge as ss_uge on (aep_installations.codesousuge = ss_uge.codeuge)
                 left join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
                            champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                 left join agri_enquetes on (agri_prel_volumes.idenquete = agri_enquetes.id)
            where anneedemande = $year
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
                idenquete) as tb_bilan
               left join (
              select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
              from aep_installations
                   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
                   left join agri_prel_reservoirs
                     on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
                   left join agri_declarations_pt_prel
                     on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
              where enqueteid in (select id from agri_enquetes where annee = $year)
              group by enqueteid, codesousuge, typeprelevement) as tb_capacite
            on (tb_bilan.idenquete=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement)
               group by 1,2,3,4 order by 1,2,3,4;
       """.as(VolumeManagementUnit.parser.*)
    }
  }

  /**
   * Returns the consumed volume of unit idUge over the window as one row. The last column is null
   * because capacity does not apply to consumption. A meter whose function result is null counts
   * as 0, so a unit with no active meters gives a volume of 0 from sum(coalesce(...)).
   */
  def getConsumedVolumesManagementUnitByDate(idUge: Long, startDate: DateTime, endDate: DateTime): VolumeManagementUnit = {

    database.withConnection { implicit c =>
      // select distinct over the unit columns, the meter id and its volume keeps one row per
      // meter, even when several type 7 situations lead to it. A missing reading coefficient
      // defaults to 1 before f_calc_volume_reel is called. The same overlap rule as in the detail
      // queries selects the situations.
      SQL"""select max(id_uge), max(nom_uge), max(id_ss_uge), max(nom_ss_uge), sum(coalesce(volume, 0)) as volume, null
          from (select distinct id_uge,
                  nom_uge,
                  id_ss_uge,
                  nom_ss_uge,
                  mds_count.id,
                  f_calc_volume_reel(mds_count.id,
                     coalesce(counter.coefflecture, 1),
                     ${startDate.toDate},6,
                     ${endDate.toDate},4) as volume
              from (select au.identifiant     as id_uge,
                       au.nom             as nom_uge,
                       ss_uge.identifiant as id_ss_uge,
                       ss_uge.nom         as nom_ss_uge,
                       ai.codeinstallation
                from aep_installations ai
                     inner join aep_uge au
                        on ((ai.codesousuge is not null and ai.codesousuge = au.codeuge and au.codeuge = $idUge) or (ai.codeuge is not null and ai.codeuge = au.codeuge and au.codeuge = $idUge))
                     left join aep_uge as ss_uge on (ai.codesousuge = ss_uge.codeuge and ss_uge.codeuge = $idUge)
                where au.codeuge = $idUge
                )
               as allDatas
                inner join mat_divers_situations mds
                    on (mds.typesite = 7 AND
                      mds.codesite = allDatas.codeinstallation AND
                      (mds.datesituation is null or mds.datesituation < ${endDate.toDate}) AND
                      (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
                inner join mat_divers_situations mds_count
                    on (mds_count.typesite = 8 AND
                      mds_count.codesite = mds.id AND
                      (mds_count.datesituation is null or mds_count.datesituation < ${endDate.toDate}) AND
                      (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
                left join mat_comptages counter on (counter.codeinstallation = mds_count.id)) as volumesDatas;
       """.as(VolumeManagementUnit.parser.single)
    }
  }

  /**
   * Returns the consumed volume of every unit and sub-unit pair over the window, ordered by
   * sub-unit id. Null sub-unit ids sort last by PostgreSQL's default.
   */
  def getConsumedVolumesManagementUnitsByDate(startDate: DateTime, endDate: DateTime): Seq[VolumeManagementUnit] = {
    database.withConnection { implicit c =>
      // The join has no unit filter, so an installation carrying both codeuge and codesousuge
      // matches two aep_uge rows. Its meters then count under both pairs, and units summed
      // together would show its consumption twice.
      SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(coalesce(volume, 0)) as volume, null
          from (select distinct id_uge,
                  nom_uge,
                  id_ss_uge,
                  nom_ss_uge,
                  mds_count.id,
                  f_calc_volume_reel(mds_count.id,
                     coalesce(counter.coefflecture, 1),
                     ${startDate.toDate},6,
                     ${endDate.toDate},4) as volume
              from (select au.identifiant     as id_uge,
                       au.nom             as nom_uge,
                       ss_uge.identifiant as id_ss_uge,
                       ss_uge.nom         as nom_ss_uge,
                       ai.codeinstallation
                from aep_installations ai
                     inner join aep_uge au
                        on ((ai.codesousuge is not null and ai.codesousuge = au.codeuge) or (ai.codeuge is not null and ai.codeuge = au.codeuge))
                     left join aep_uge as ss_uge on (ai.codesousuge = ss_uge.codeuge))
               as allDatas
                inner join mat_divers_situations mds
                    on (mds.typesite = 7 AND
                      mds.codesite = allDatas.codeinstallation AND
                      (mds.datesituation is null or mds.datesituation < ${endDate.toDate})
                      AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
                inner join mat_divers_situations mds_count
                    on (mds_count.typesite = 8 AND
                      mds_count.codesite = mds.id AND
                      (mds_count.datesituation is null or mds_count.datesituation < ${endDate.toDate}) AND
                      (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
                left join mat_comptages counter on (counter.codeinstallation = mds_count.id)) as volumesDatas
              group by id_ss_uge, id_uge, nom_uge, id_ss_uge, nom_ss_uge
              order by id_ss_uge;
       """.as(VolumeManagementUnit.parser.*)
    }
  }

  /**
   * Builds the irrigation data of a unit. The past window covers weeks 1 to the current week of
   * year. The scenario window runs from the next week to week 52 of scenarYear, or of the current
   * year when scenarYear is None. Station series fill the result of getAgronomyPart.
   */
  def getIrrigEfficiencyByUGE(uge: Long, year: Long, scenarYear: Option[Int]): GroupIrrigData = {
    database.withConnection { implicit c =>

      // The station links come back with a stationType. The code below splits them into three
      // groups by that type, and each group feeds a different series.
      val stationsLink = managementUnitsStationLinkDao.getManagementUnitStationLinkWC(uge)

      // Each new DateTime() reads the clock again, in the default zone, with ISO weeks. If a call
      // runs exactly at a week or year boundary, the week and the year can come from different
      // moments.
      val actualWeek = new DateTime().getWeekOfWeekyear
      val actualYear = new DateTime().getYear
      // This is the Monday of ISO week 1 of year. That day can fall in late December of the
      // previous calendar year, for example when 1 January is a Friday.
      val firstDatePast = new DateTime().withYear(year.toInt).withWeekOfWeekyear(1).withDayOfWeek(1)
      // Uses today's week number but in the requested year, ending on its Sunday (day 7). The past
      // window is therefore weeks 1 to actualWeek of `year`, e.g. weeks 1 to 20 when today is in
      // week 20. Weeks are counted on from week 1, so week 53 is valid in a 52-week year too.
      val lastDatePast = new DateTime().withYear(year.toInt).withWeekOfWeekyear(1).withDayOfWeek(7).plusWeeks(actualWeek - 1)
      // The week after actualWeek, counted on from week 1: during the last week of the year it falls
      // in the next year, after lastDateScenar, so the scenario window is empty.
      val firstDateScenar = new DateTime().withYear(scenarYear.getOrElse(actualYear)).withWeekOfWeekyear(1).withDayOfWeek(1).plusWeeks(actualWeek)
      // The scenario window always ends on the Sunday of week 52. In a 53-week year, week 53 is
      // never part of the scenario.
      val lastDateScenar = new DateTime().withYear(scenarYear.getOrElse(actualYear)).withWeekOfWeekyear(52).withDayOfWeek(7)

      // Only stations of type 2 feed the hydro series. That call, unlike the other series, does
      // not receive actualWeek.
      val hydros = stationsLink.filter(_.stationType == 2)
      val hydrosValues = territoryRseauDao.getHydrosValues(hydros, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar)

      // The stations of type 4 supply three series: temperature, rain and evapotranspiration. All
      // three use the same windows and the same current week.
      val pluvios = stationsLink.filter(_.stationType == 4)
      val tempValues = territoryRseauDao.getTempValues(pluvios, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)
      val rainValues = territoryRseauDao.getRainsValues(pluvios, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)
      val etpValues = territoryRseauDao.getETPValues(pluvios, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)

      // Only stations of type 1 feed the piezometer series.
      val piezos = stationsLink.filter(_.stationType == 1)
      val allPiezosValues = territoryRseauDao.getPiezosValues(piezos, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)
      // rainValues must be computed before this call, because getAgronomyPart takes the rain
      // series as input.
      val agronomyPart = territoryRseauDao.getAgronomyPart(rainValues, uge, year, actualWeek)

      // The agronomy result is kept, and its temperature, ETP, hydro, rain and piezometer fields
      // are replaced with the station series computed above. Any values getAgronomyPart had put in
      // those fields are discarded.
      agronomyPart.copy(tempDatas = tempValues, etpDatas = etpValues, hydrosDatas = hydrosValues, rainDatas = rainValues, piezos = allPiezosValues)
    }
  }

}
