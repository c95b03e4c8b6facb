/*
 * Reads and writes agri_declarations rows. Each declaration's points come from
 * DeclarationInstallationDao, and its totals come from correlated subqueries. Reads use one
 * connection per call. Updates and validation run in one transaction that is passed implicitly to
 * the linked DAOs' WC methods, so their writes commit or roll back with the declaration's. The row
 * counts returned by every DAO are summed into the Int result.
 */
package fr.belrabex.daeau.agri_mobile.survey.anorms

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.DeclarationInstallationDao
import fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorDao
import fr.belrabex.daeau.agri_mobile.links.declaration.volume.{DeclarationVolumes, DeclarationVolumesDao}
import fr.belrabex.daeau.agri_mobile.survey.domain.Input.DeclarationIdCommentInput
import fr.belrabex.daeau.agri_mobile.survey.domain.{DeclarationWithLinks, DeclarationWithStats}
import fr.belrabex.daeau.agri_mobile.survey.itf.DeclarationDao
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormDeclarationDao @Inject()(database: Database,
                                    declarationInstallationDao: DeclarationInstallationDao,
                                    updatedContributorDao: UpdatedContributorDao,
                                    declarationVolumesDao: DeclarationVolumesDao) extends DeclarationDao {

  /**
   * Fills linkPoints with the points stored for the declaration's exploitation and survey, using 0
   * for either id when it is absent. It runs on the connection of the read that produced the
   * declaration.
   */
  private def withPoints(declaration: DeclarationWithLinks)(implicit c: Connection): DeclarationWithLinks =
    declaration.copy(linkPoints = Some(declarationInstallationDao.getDeclarationInstallationsWC(declaration.idExploitation.getOrElse(0L),
      declaration.idSurvey.getOrElse(0L))))

  override def getDeclaration(idDeclaration: Long): Option[DeclarationWithLinks] = database.withConnection { implicit c =>
    SQL"select * from agri_declarations where id = $idDeclaration".as(DeclarationWithLinks.parser.singleOpt).map(withPoints)
  }

  /**
   * Takes the declaration of the latest survey year. Rows with no survey or year sort last, and
   * within a year the highest id wins, so between 2023 and 2024 declarations the 2024 one is
   * returned.
   */
  override def getDeclarationByIdExploitation(idExploitation: Long, user: String): Option[DeclarationWithLinks] = database.withConnection { implicit c =>
    SQL"""select d.* from agri_declarations d left join agri_enquetes e on (e.id = d.enqueteid)
          where d.codeexploitation = $idExploitation
          order by e.annee desc nulls last, d.id desc limit 1""".as(DeclarationWithLinks.parser.singleOpt).map(withPoints)
  }

  /**
   * Keeps the head of the fully ordered list, so it follows the same ordering, or gives None when
   * the exploitation has no declaration.
   */
  override def getLastDeclarationWithStats(idExploitation: Long): Option[DeclarationWithStats] =
    getExploitationDeclarationsWithStats(idExploitation).headOption

  // The requested volume is that of the forecast usages (not flagged anneeencours).
  override def getExploitationDeclarationsWithStats(idExploitation: Long): Seq[DeclarationWithStats] = database.withConnection { implicit c =>
    // nbpoints is a count, so it is 0 when there are no points. The two sums are null, parsed as
    // None, when no usage or volume row matches. "is not true" keeps usages whose anneeencours is
    // false or null.
    SQL"""select d.*, e.libelle, e.annee,
                 (select count(*) from agri_declarations_pt_prel p
                  where p.enqueteid = d.enqueteid and p.codeexploitation = d.codeexploitation) nbpoints,
                 (select sum(u.volumedemandeannuel) from agri_prel_usages_previ u
                  where u.enqueteid = d.enqueteid and u.idexploitation = d.codeexploitation and u.anneeencours is not true) volumedemande,
                 (select sum(v.volumeautorise) from agri_prel_volumes v
                  where v.idenquete = d.enqueteid and v.idexploitation = d.codeexploitation) volumeautorise
          from agri_declarations d left join agri_enquetes e on (e.id = d.enqueteid)
          where d.codeexploitation = $idExploitation
          order by e.annee desc nulls last, d.id desc""".as(DeclarationWithStats.parser.*)
  }

  /**
   * The returning clause both checks that the declaration belongs to the exploitation and fetches
   * its survey. With no match the result is 0 and no points are written.
   */
  override def updateDeclarationWithLinks(idExploitation: Long, user: String, declaration: DeclarationWithLinks): Int = database.withTransaction { implicit c =>
    SQL"""update agri_declarations set derniereetape = ${declaration.lastStep}, commentaires = ${declaration.comment},
                 datemaj = ${DateTime.now.toDate}, loginmaj = $user
          where id = ${declaration.idDeclaration} and codeexploitation = $idExploitation
          returning enqueteid""".as(scalar[Long].singleOpt) match {
      // Counts 1 for the declaration plus the point rows reported by the installation DAO. None
      // for linkPoints leaves the stored points untouched.
      case Some(idSurvey) => 1 + declaration.linkPoints.map(declarationInstallationDao.updateDeclarationInstallationsWC(idExploitation, idSurvey, _)).getOrElse(0)
      case None => 0
    }
  }

  override def validateDeclarations(declarations: Seq[DeclarationIdCommentInput], volumes: Seq[DeclarationVolumes], idSurvey: Long, user: String,
                                    contactsOnly: Option[Boolean], ignoreVolumes: Option[Boolean]): Int = database.withTransaction { implicit c =>
    val onlyContacts = contactsOnly.getOrElse(false)
    // Each id is first checked against the survey. A declaration of another survey adds 0 and gets
    // neither validation nor contributor changes.
    val validated = declarations.map(input =>
      SQL"select codeexploitation from agri_declarations where id = ${input.idDeclaration} and enqueteid = $idSurvey".as(scalar[Long].singleOpt) match {
        case None => 0
        case Some(idExploitation) =>
          // Contributor changes are applied even when contactsOnly is set; only the validation
          // stamp is skipped then. coalesce keeps the stored comment when the input has none.
          updatedContributorDao.applyUpdatedContributorsWC(idSurvey, idExploitation) + (if (onlyContacts) 0 else
            SQL"""update agri_declarations set datevalidation = ${DateTime.now.toDate}, loginvalidation = $user,
                         commentaires = coalesce(${input.comment}, commentaires)
                  where id = ${input.idDeclaration}""".executeUpdate())
      }).sum
    // A volume replaces the one stored for the same exploitation, point and usage of the survey.
    val written = if (onlyContacts || ignoreVolumes.getOrElse(false)) 0 else volumes.map { v =>
      // Deleting before inserting makes a resent volume replace the stored one instead of
      // duplicating it. Both run in the transaction, so a failed insert also undoes the delete.
      SQL"""delete from agri_prel_volumes where idenquete = $idSurvey and idexploitation = ${v.idExploitation}
              and codeinstallation = ${v.idInstallation} and idusageprevi = ${v.idUsagePrevi}""".executeUpdate()
      // The survey id is forced to idSurvey whatever the input carried, and only the insert's
      // count enters the sum. If two declarations each report 1 contributor row and 1 update, and
      // 3 volumes insert one row each, the method returns 4 + 3 = 7.
      declarationVolumesDao.insertVolumesWC(v.copy(idSurvey = Some(idSurvey)))
    }.sum
    validated + written
  }
}
