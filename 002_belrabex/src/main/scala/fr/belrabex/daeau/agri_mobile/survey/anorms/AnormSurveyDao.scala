/*
 * Manages surveys in agri_enquetes and their parameters through SurveyParamsDao, and also handles
 * the administrator login of exploitations and the checks of a survey's declarations. Reads use
 * one connection per call. Writes that touch both a survey and its parameters run in one
 * transaction handed implicitly to SurveyParamsDao's WC methods, so both commit or roll back
 * together.
 */
package fr.belrabex.daeau.agri_mobile.survey.anorms

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.links.survey.parameters.SurveyParamsDao
import fr.belrabex.daeau.agri_mobile.survey.domain._
import fr.belrabex.daeau.agri_mobile.survey.itf.SurveyDao
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormSurveyDao @Inject()(database: Database, surveyParamsDao: SurveyParamsDao) extends SurveyDao {

  override def getSurvey(idSurvey: Long, user: String): Option[SurveyWithLinks] = database.withConnection { implicit c =>
    SQL"select * from agri_enquetes where id = $idSurvey".as(Survey.parser.singleOpt)
      .map(survey => SurveyWithLinks(survey, surveyParamsDao.getSurveyParamsWC(idSurvey)))
  }

  override def getSurveys: Seq[Survey] = database.withConnection { implicit c =>
    SQL"select * from agri_enquetes order by annee desc, id".as(Survey.parser.*)
  }

  // Completed declarations reached the last of the 4 steps.
  override def getSurveysWithStats(user: String): Seq[SurveyWithStats] = database.withConnection { implicit c =>
    // The left joins keep surveys with no declaration, which count 0 because count(d.id) skips
    // nulls. The filters count only step-4 rows, or rows whose exploitation is administered by
    // user. For example, 3 declarations with 1 at step 4 give 3 and 1.
    SQL"""select e.id, e.libelle, e.annee, e.typeenquete, e.commentaires, e.datemaj, e.loginmaj,
                 count(d.id) nbdeclarations,
                 count(d.id) filter (where d.derniereetape = 4) nbdeclarationscompleted,
                 count(d.id) filter (where ex.loginadministrateur = $user) nbuserdeclarations
          from agri_enquetes e
               left join agri_declarations d on (d.enqueteid = e.id)
               left join agri_exploitations ex on (ex.codeexploitation = d.codeexploitation)
          group by e.id, e.libelle, e.annee, e.typeenquete, e.commentaires, e.datemaj, e.loginmaj
          order by e.annee desc, e.id""".as(SurveyWithStats.parser.*)
  }

  override def updateSurvey(idSurvey: Long, user: String, survey: Option[SurveyWithLinks]): Int = database.withTransaction { implicit c =>
    survey match {
      case Some(s) =>
        val updated = SQL"""update agri_enquetes set libelle = ${s.name}, annee = ${s.year}, typeenquete = ${s.surveyType}, commentaires = ${s.comment},
                             datemaj = ${DateTime.now.toDate}, loginmaj = $user where id = $idSurvey""".executeUpdate()
        // Parameters are written only when the survey row exists and linkParams is given. An
        // unknown id returns 0 and writes nothing.
        if (updated > 0) updated + s.linkParams.map(surveyParamsDao.updateSurveyParamsWC(idSurvey, _)).getOrElse(0) else 0
      case None =>
        // None deletes the survey: its parameter rows are removed before the survey row, and the
        // result sums both deletes.
        SQL"delete from agri_enquetes_parametres where idenquete = $idSurvey".executeUpdate() +
          SQL"delete from agri_enquetes where id = $idSurvey".executeUpdate()
    }
  }

  override def createSurvey(survey: SurveyWithLinks, user: String): Long = database.withTransaction { implicit c =>
    // single fails, rolling back the transaction, unless exactly one generated id comes back.
    val id = SQL"""insert into agri_enquetes(libelle, annee, typeenquete, commentaires, datemaj, loginmaj)
                   values (${survey.name}, ${survey.year}, ${survey.surveyType}, ${survey.comment}, ${DateTime.now.toDate}, $user)
                   returning id""".as(scalar[Long].single)
    // The parameters' write count is dropped; only the new id is returned.
    survey.linkParams.foreach(surveyParamsDao.updateSurveyParamsWC(id, _))
    id
  }

  override def duplicateSurvey(params: SurveyDuplicateParams): (Long, Int) = database.withTransaction { implicit c =>
    SQL"select * from agri_enquetes where id = ${params.idSurvey}".as(Survey.parser.singleOpt) match {
      // An unknown source survey writes nothing and returns (0, 0).
      case None => (0L, 0)
      case Some(survey) =>
        // The copy takes the given name and year, or else the source's, keeps the source's type
        // and comment, and stamps the current time.
        val id = SQL"""insert into agri_enquetes(libelle, annee, typeenquete, commentaires, datemaj)
                       values (${params.name.orElse(survey.name)}, ${params.year.orElse(survey.year)}, ${survey.surveyType}, ${survey.comment},
                               ${DateTime.now.toDate})
                       returning id""".as(scalar[Long].single)
        (id, 1 + surveyParamsDao.updateSurveyParamsWC(id, surveyParamsDao.getSurveyParamsWC(params.idSurvey)))
    }
  }

  override def changeAdminExploitation(user: String, idExploitation: Long): Int = database.withConnection { implicit c =>
    // Sets user as administrator whatever login was there before; the result is 0 for an unknown
    // exploitation.
    SQL"update agri_exploitations set loginadministrateur = $user where codeexploitation = $idExploitation".executeUpdate()
  }

  override def deleteAdminExploitation(user: String, idExploitation: Long): Int = database.withConnection { implicit c =>
    // Clears the administrator only when user holds it, so an exploitation administered by someone
    // else returns 0.
    SQL"""update agri_exploitations set loginadministrateur = null
          where codeexploitation = $idExploitation and loginadministrateur = $user""".executeUpdate()
  }

  /**
   * One result per exploitation (every exploitation with a declaration in the survey when none is
   * given). Validated declarations are skipped unless forceCheck. Anomalies: no declaration, not
   * completed (last step below 4), a used point without a usage for the year, a usage of the year
   * without a requested volume.
   */
  override def controlSurveyDeclarations(idSurvey: Long, idExploitations: Seq[Long], year: Int, forceCheck: Boolean): Seq[DeclarationControl] =
    database.withConnection { implicit c =>
      // All the survey's declarations are loaded once, ordered by id, so find returns the lowest
      // id when an exploitation has several.
      val declarations = SQL"select * from agri_declarations where enqueteid = $idSurvey order by id".as(DeclarationWithLinks.parser.*)
      val exploitations = if (idExploitations.isEmpty) declarations.flatMap(_.idExploitation).distinct else idExploitations
      exploitations.flatMap(idExploitation => declarations.find(_.idExploitation.contains(idExploitation)) match {
        case None => Some(DeclarationControl(idExploitation, None, Seq("noDeclaration")))
        case Some(declaration) if declaration.validationDate.isDefined && !forceCheck => None
        case Some(declaration) =>
          // A null last step counts as not completed, the same as steps 1 to 3.
          val notCompleted = if (declaration.lastStep.contains(4)) Nil else Seq("notCompleted")
          // Only points with codeetat 1 are checked. Each one with no usage for the year adds an
          // error with its installation, so installation 12 gives "pointWithoutUsage:12".
          val pointsWithoutUsage = SQL"""select p.codeinstallation from agri_declarations_pt_prel p
                                         where p.enqueteid = $idSurvey and p.codeexploitation = $idExploitation and p.codeetat = 1
                                           and not exists (select 1 from agri_prel_usages_previ u
                                                           where u.enqueteid = p.enqueteid and u.idexploitation = p.codeexploitation
                                                             and u.codeinstallation = p.codeinstallation and u.anneedemande = $year)
                                         order by 1""".as(scalar[Long].*)
          val usagesWithoutVolume = SQL"""select idusageprevi from agri_prel_usages_previ
                                          where enqueteid = $idSurvey and idexploitation = $idExploitation and anneedemande = $year
                                            and volumedemandeannuel is null
                                          order by 1""".as(scalar[Long].*)
          // A declaration with no anomaly still yields a result with empty errors. Only validated
          // declarations skipped without forceCheck yield nothing.
          Some(DeclarationControl(idExploitation, Some(declaration.idDeclaration),
            notCompleted ++ pointsWithoutUsage.map("pointWithoutUsage:" + _) ++ usagesWithoutVolume.map("usageWithoutVolume:" + _)))
      })
    }

  override def getSurveyWithDeclarationsIds: Seq[SurveyWithDeclarationsIds] = database.withConnection { implicit c =>
    // The filter drops the null id a left join gives a survey without declarations, and coalesce
    // turns the null aggregate into an empty array '{}'.
    SQL"""select e.id, e.libelle, e.annee, coalesce(array_agg(d.id order by d.id) filter (where d.id is not null), '{}') declarationsids
          from agri_enquetes e left join agri_declarations d on (d.enqueteid = e.id)
          group by e.id, e.libelle, e.annee
          order by e.annee desc, e.id""".as(SurveyWithDeclarationsIds.parser.*)
  }
}
