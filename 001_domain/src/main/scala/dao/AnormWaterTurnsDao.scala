/*
 * Reads and writes water-turn rows (agri_tour_eau), their slots and restriction levels through
 * Anorm on an injected Play Database. Reads run in withConnection blocks and parse rows with the
 * domain parsers. Writes run in withTransaction blocks, so a failing step rolls back the whole
 * batch. A water turn is saved by deleting any row with its id and inserting it again, under a
 * table lock, and a new turn takes max(id)+1 as its id. Saving restrictions replaces that whole
 * table, then rewrites level references inside the seven day columns of every water turn.
 */
package dao

import java.sql.Connection

import anorm.SqlParser.long
import anorm.{NamedParameter, SQL, SqlStringInterpolation}
import domain.waterTurns.{WaterTurns, WaterTurnsParameters, WaterTurnsRestriction, WaterTurnsSlots, WaterTurnsWithData}
import javax.inject.Inject
import play.api.db.Database
import fr.belrabex.utils.StringUtil._

/**
 * The Database is the only state. Every public method except deleteWaterTurn opens its own
 * connection or transaction. deleteWaterTurn and insertWaterTurn instead run on the connection
 * their caller passes in.
 */
class AnormWaterTurnsDao @Inject() (implicit database: Database) {

  /**
   * Returns one row per water turn that matches the optional filters. Each row carries joined
   * descriptive columns plus summed reservoir capacity, volumes and surface, and rows are ordered
   * by the first column, codification.
   */
  def getWaterTurns(params: WaterTurnsParameters): Seq[WaterTurnsWithData] = {
    database.withConnection { implicit c =>
      // the search text is bound as a query parameter
      val searchParams: Seq[NamedParameter] = params.search.toSeq.map(s => ("search" -> s"%$s%"): NamedParameter)
      // Each present filter gives a fragment starting with "and", which follows "where true" in
      // the query; a filter that is absent or empty adds nothing. The search fragment ORs a LIKE
      // over six columns, with normalize applied to both the column and the bound pattern, so a
      // search for abc matches any of them containing it. Equipment and exploitation ids are
      // joined with commas into IN lists, e.g. Some(Seq(3, 8)) gives " and mat.id in (3,8)".
      val conditions: String = Seq(
        if (params.search.isDefined)
          "and (" + Seq (
            normalize("int.nom") + " LIKE " + normalize("{search}"),
            normalize("pomp.libelle") + " LIKE " + normalize("{search}"),
            normalize("mat.code") + " LIKE " + normalize("{search}"),
            normalize("mat.noserie") + " LIKE " + normalize("{search}"),
            normalize("matType.libelle") + " LIKE " + normalize("{search}"),
            normalize("inst.identifiant") + " LIKE " + normalize("{search}")
          ).mkString(" or ") + ")" else "",
        if (params.equipments.getOrElse(Seq()).nonEmpty) s" and mat.id in (${params.equipments.getOrElse(Seq()).mkString(",")})" else "",
        if (params.idExploitations.getOrElse(Seq()).nonEmpty) s" and expl.codeexploitation in (${params.idExploitations.getOrElse(Seq()).mkString(",")})" else ""
      ).mkString("")

      // Sums are taken at three nested levels. dataTours sums reservoir capacity per turn, the
      // middle level adds volumes for the same exploitation, installation and year, and the outer
      // level adds surface from rows whose anneeencours is not true (false or null). Joining all
      // three tables at one level would multiply rows: for example, 2 reservoirs and 3 volume rows
      // would give 6 rows, counting each capacity three times.
      SQL(s"""select dataVolumes.*,
                       sum(apup.surface) surface
                from (select dataTours.*,
                             sum(volumes.volumeattribue) volumeattribue,
                             sum(volumes.volumeautorise) volumeautorise
                      from (select distinct expl.codification,
                                int.nom,
                                pomp.libelle                                                           typepompe,
                                pompe.debitmaxi                                                        debitmaxi,
                                pompe.debitfonctionnement                                              debitfonctionnement,
                                mat.code                                                               code,
                                mat.noserie                                                            noserie,
                                matType.libelle                                                        nature,
                                mobi.libelle                                                           mobilite,
                                inst.identifiant                                                       identifiant,
                                prel.typeprelevement                                                   typeprelevement,
                                getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement)     typeprelevementlabel,
                                getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse) secteursecheresse,
                                aquiferes.libelle                                                      aquifere,
                                tour.*,
                                sum(retenues.capacite)                                                 retenue
                            from agri_tour_eau tour
                                 left join agri_exploitations expl on (expl.codeexploitation = tour.codeexploitation)
                                 left join intervenants int on (expl.codegestionnaire = int.codeintervenant)
                                 inner join mat_divers mat on (mat.id = tour.idmateriel)
                                 left join mat_pompes pompe on (pompe.id = tour.idmateriel)
                                 left join aep_installations inst on (inst.codeinstallation = tour.codeinstallation)
                                 left join agri_prel prel on (prel.codeinstallation = tour.codeinstallation)
                                 left join agri_prel_reservoirs retenues on (retenues.codeinstallation = tour.codeinstallation)
                                 left join mat_divers_types matType on (matType.typedivers = pompe.typepompe)
                                 left join codes_sandre pomp on (pomp.code = pompe.typepompe and pomp.champ = 'POMPES.TYPE')
                                 left join codes_sandre mobi on (mobi.code = mat.codemobilite and mobi.champ = 'MAT.MOBILITE')
                                 left join aquiferes on (aquiferes.codeaquifere = prel.codenappeaccompagnement)
                                where true $conditions
                            group by int.nom, expl.codification, pomp.libelle, debitmaxi, debitfonctionnement, mat.code, noserie, nature, mobilite,
                                     inst.identifiant, typeprelevement, typeprelevementlabel, secteursecheresse, aquifere,
                                     tour.id, tour.codeexploitation, tour.codeinstallation, tour.idmateriel, tour.jour1,
                                     tour.jour2, tour.jour3, tour.jour4, tour.jour5, tour.jour6, tour.jour7, tour.commentaire,
                                     tour.idplage, tour.annee) as dataTours
                               left join agri_prel_volumes volumes on (volumes.idexploitation = dataTours.codeexploitation and
                                                                       volumes.codeinstallation = dataTours.codeinstallation and
                                                                       volumes.anneedemande = dataTours.annee)
                      group by dataTours.nom, dataTours.codification, dataTours.typepompe, debitmaxi, debitfonctionnement, dataTours.code, noserie, nature,
                               mobilite, dataTours.identifiant, typeprelevement, typeprelevementlabel, secteursecheresse, aquifere,
                               dataTours.id, dataTours.codeexploitation, dataTours.codeinstallation, dataTours.idmateriel,
                               dataTours.jour1,
                               dataTours.jour2, dataTours.jour3, dataTours.jour4, dataTours.jour5, dataTours.jour6, dataTours.jour7,
                               dataTours.commentaire, dataTours.idplage, dataTours.annee, dataTours.retenue
                     order by 1) dataVolumes
                         left join agri_prel_usages_previ apup on (apup.idexploitation = dataVolumes.codeexploitation and
                                                                   apup.codeinstallation = dataVolumes.codeinstallation and
                                                                   apup.anneedemande = dataVolumes.annee and
                                                                   apup.anneeencours is not true)
                group by dataVolumes.nom, dataVolumes.codification, dataVolumes.typepompe, debitmaxi, debitfonctionnement, dataVolumes.code, noserie, nature,
                         mobilite, dataVolumes.identifiant, typeprelevement, typeprelevementlabel, secteursecheresse, aquifere,
                         dataVolumes.id, dataVolumes.codeexploitation, dataVolumes.codeinstallation, dataVolumes.idmateriel,
                         dataVolumes.jour1, dataVolumes.jour2, dataVolumes.jour3, dataVolumes.jour4, dataVolumes.jour5, dataVolumes.jour6,
                         dataVolumes.jour7, dataVolumes.commentaire, dataVolumes.idplage, dataVolumes.annee, dataVolumes.retenue,
                         dataVolumes.volumeattribue, dataVolumes.volumeautorise
                order by 1;""").on(searchParams: _*).as(WaterTurnsWithData.parser.*)
    }
  }

  /**
   * Returns the total rows deleted plus inserted. An existing turn whose row is found counts 2 and
   * a new turn counts 1. A turn whose id matches no row deletes nothing and is inserted with that
   * id.
   */
  def updateWaterTurns(waterTurns: Seq[WaterTurns]): Int = {
    database.withTransaction { implicit c =>
      // Held until commit, so that concurrent saves don't read the same max(id)
      SQL"""lock table agri_tour_eau in share row exclusive mode""".execute()
      // The delete runs first, so the old row with that id is gone before the turn is written
      // again under the same id.
      waterTurns.map(waterTurn => {
        {if(waterTurn.id.nonEmpty) SQL"""delete from agri_tour_eau where id = ${waterTurn.id}""".executeUpdate() else 0} +
        { insertWaterTurn(waterTurn) }
      }).sum
    }
  }

  /**
   * Runs on the caller's connection, inside the transaction and lock that updateWaterTurns takes.
   */
  private def insertWaterTurn(waterTurn: WaterTurns)(implicit c: Connection): Int = {
    val maxId =
      if(waterTurn.id.isDefined)
        waterTurn.id.get
      else
        // coalesce turns the max of an empty table into 0, so the first id is 1. Otherwise, with a
        // max of 41, two new turns in one save get 42 and then 43, because each insert is visible
        // to the next query in the same transaction. long("coalesce") reads the unaliased column
        // by the name the database gives it.
        SQL"""select coalesce(max(id),0) from agri_tour_eau""".as(long("coalesce").single) + 1
    SQL"""insert into agri_tour_eau(id, codeexploitation, codeinstallation, idmateriel, jour1, jour2,
                                    jour3, jour4, jour5, jour6, jour7, commentaire, idplage, annee)
                values (
                    $maxId,
                    ${waterTurn.idExploitation},
                    ${waterTurn.idInstallation},
                    ${waterTurn.idMat},
                    ${waterTurn.day1},
                    ${waterTurn.day2},
                    ${waterTurn.day3},
                    ${waterTurn.day4},
                    ${waterTurn.day5},
                    ${waterTurn.day6},
                    ${waterTurn.day7},
                    ${waterTurn.comment},
                    ${waterTurn.idSlot},
                    ${waterTurn.year}
                )
            """
      .executeUpdate()
  }

  /**
   * Joins whatever transaction the passed connection is in, and returns 0 when no row has that id.
   */
  def deleteWaterTurn(id: Int)(implicit c: Connection): Int =
    SQL"""delete from agri_tour_eau where id=$id""".executeUpdate()

  /**
   * All deletes share one transaction, and the result is their sum. A repeated id counts once,
   * since its second delete finds no row.
   */
  def deleteWaterTurns(ids: Seq[Int]): Int =
    database.withTransaction { implicit c =>
      ids.map(deleteWaterTurn).sum
    }

  /**
   * Builds unsaved water turns for one slot, running one query per exploitation id and
   * concatenating the results in the order of the ids. An empty list returns an empty Seq without
   * querying.
   */
  def getNewWaterTurns(idExploitations: Seq[Int], idSlot: Long): Seq[WaterTurnsWithData] =
    database.withConnection { implicit c =>
      idExploitations.flatMap(idExploitation => {
        // Lists equipment whose situation has typesite 7 at an installation linked to the
        // exploitation with codeetat 1. Columns follow the row shape of getWaterTurns, so the same
        // parser reads them. idligne is null, the eight empty strings fill jour1 to jour7 and the
        // comment, and the year comes from the slot (null if the slot has no row). The four
        // trailing nulls sit where retenue, volumeattribue, volumeautorise and surface are in the
        // full query.
        SQL"""
                    SELECT expl.codification,
                        int.nom,
                        getsandrelabel('POMPES.TYPE', pompe.typepompe::integer) typepompe,
                        pompe.debitmaxi,
                        pompe.debitfonctionnement,
                        mat.code,
                        mat.noserie,
                        matType.libelle nature,
	                    getsandrelabel('MAT.MOBILITE', mat.codemobilite::integer) mobilite,
                        inst.identifiant,
                        prel.typeprelevement,
                        getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement) typeprelevementlabel,
                        getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse) secteursecheresse,
                        aquiferes.libelle aquifere,
                        null idligne,
                        $idExploitation,
                        codesite,
                        mat.id idmat,
                        '', '', '', '', '', '', '', '' com, $idSlot, plg.annee,
						null,
                        null,
						null,
						null
                    FROM mat_divers_situations mds
                        inner join mat_divers mat on (mat.id = mds.id)
                        left join agri_tour_eau_plages plg on (plg.idplage = $idSlot)
                        left join agri_exploitations expl on (expl.codeexploitation = $idExploitation)
                        left join intervenants int on (expl.codegestionnaire = int.codeintervenant)
                        left join mat_pompes pompe on (pompe.id = mds.id)
                        left join aep_installations inst on (inst.codeinstallation = codesite)
                        left join agri_prel prel on (prel.codeinstallation = codesite)
                        left join mat_divers_types matType on (matType.typedivers = pompe.typepompe)
                        left join aquiferes on (aquiferes.codeaquifere = prel.codenappeaccompagnement)
                        WHERE typesite = 7
                            AND codesite in (SELECT codeinstallation FROM agri_exploitations_points_prelevements WHERE codeexploitation = $idExploitation and codeetat = 1)
                """.as(WaterTurnsWithData.parser.*)
      })
    }

  /**
   * Returns every slot row with no ordering.
   */
  def getWaterTurnSlots(): Seq[WaterTurnsSlots] =
    database.withConnection { implicit c =>
        SQL"""select * from agri_tour_eau_plages""".as(WaterTurnsSlots.parser.*)
    }

  def getRestrictions(): Seq[WaterTurnsRestriction] =
    database.withConnection { implicit c =>
      SQL"""select * from agri_restrictions order by niveau""".as(WaterTurnsRestriction.parser.*)
    }

  /**
   * Replaces every restriction with the given list and returns deleted plus inserted row counts,
   * so 3 old and 3 new rows give 6. The old list is read before the transaction, on a separate
   * connection, and is used only to detect level changes by id.
   */
  def updateRestrictions(waterTurnRestrictions: Seq[WaterTurnsRestriction]): Int = {
    val oldWaterTurnRestrictions = getRestrictions()
    database.withTransaction { implicit c =>
      // Collects (old level, new level) pairs for kept ids whose level changed. The map over the
      // Seq runs eagerly, so this list is complete before the day columns are rewritten.
      var levelChanges = Seq.empty[(Int, Int)]
      val result = SQL"""delete from agri_restrictions""".executeUpdate() +
      waterTurnRestrictions.map(waterTurnRestriction => {
        val id =
          if(waterTurnRestriction.id.isDefined) {
            val existingId = waterTurnRestriction.id.get
            val level = waterTurnRestriction.level.get
            // The old level is found by matching this id in the snapshot taken before the table
            // was emptied.
            val pastLevel = oldWaterTurnRestrictions.find(_.id.get == existingId).get.level
            // Nothing is recorded when the old level was empty or is unchanged.
            if(pastLevel.isDefined && pastLevel.get != level){
              levelChanges :+= pastLevel.get -> level
            }
            existingId
          }
          else
            // The table was emptied at the start of the transaction, so max(id) sees only rows
            // reinserted earlier in this loop; the incoming ids are counted too, so that a later
            // restriction keeps its own id. On an empty table coalesce gives 0, so the first id
            // is 1.
            math.max(SQL"""select coalesce(max(id),0) from agri_restrictions""".as(long("coalesce").single),
              waterTurnRestrictions.flatMap(_.id).maxOption.getOrElse(0L)) + 1
        SQL"""
                    insert into agri_restrictions(id, niveau, libelle, description, commentaire, couleur, frequencedesaisie, jourdesaisie, pourcentagerestriction)
                        values (
                            $id,
                            ${waterTurnRestriction.level},
                            ${waterTurnRestriction.label},
                            ${waterTurnRestriction.description},
                            ${waterTurnRestriction.comment},
                            ${waterTurnRestriction.color},
                            ${waterTurnRestriction.entryFrequency},
                            ${waterTurnRestriction.entryFrequencyDay},
                            ${waterTurnRestriction.percentRestriction}
                        )
               """.executeUpdate()
      }).sum
      // This rewrite touches every row of agri_tour_eau and is not added to the returned count.
      def replaceInDays(from: String, to: String) =
        // replace works on substrings, so every occurrence of from in any of the seven day strings
        // changes.
        SQL"""update agri_tour_eau set jour1 = replace(jour1, $from, $to),
                                       jour2 = replace(jour2, $from, $to),
                                       jour3 = replace(jour3, $from, $to),
                                       jour4 = replace(jour4, $from, $to),
                                       jour5 = replace(jour5, $from, $to),
                                       jour6 = replace(jour6, $from, $to),
                                       jour7 = replace(jour7, $from, $to)""".executeUpdate()
      // Each changed level is first written with a '!' mark, so that swapped levels don't undo each other.
      levelChanges.foreach { case (pastLevel, level) => replaceInDays(s"#$pastLevel", s"#!$level") }
      // Example with levels 1 and 2 swapped: "#1" first becomes "#!2", then "#2" becomes "#!1"
      // without touching the marked "#!2". This pass then turns them into "#2" and "#1". It runs
      // only when some level changed.
      if(levelChanges.nonEmpty) replaceInDays("#!", "#")
      result
    }
  }
}
