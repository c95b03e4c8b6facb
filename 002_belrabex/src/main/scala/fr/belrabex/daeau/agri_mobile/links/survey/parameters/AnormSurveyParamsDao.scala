/*
 * Reads a survey's parameters, sorted by name, and rewrites them in agri_enquetes_parametres. The
 * WC methods run on the caller's connection. updateSurveyParams opens a transaction, stamps the
 * survey row, then calls updateSurveyParamsWC, so the stamp and the rewrite commit or roll back
 * together.
 */
package fr.belrabex.daeau.agri_mobile.links.survey.parameters

import java.sql.Connection

import anorm.SqlStringInterpolation
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormSurveyParamsDao @Inject()(database: Database) extends SurveyParamsDao {
  override def getSurveyParamsWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyParam] =
    SQL"select parametre, valeur from agri_enquetes_parametres where idenquete = $idSurvey order by parametre".as(SurveyParam.parser.*)

  // The survey's update date and login record who changed its parameters.
  override def updateSurveyParams(idSurvey: Long, params: Seq[SurveyParam], user: String): Int = database.withTransaction { implicit c =>
    SQL"update agri_enquetes set datemaj = ${DateTime.now.toDate}, loginmaj = $user where id = $idSurvey".executeUpdate()
    updateSurveyParamsWC(idSurvey, params)
  }

  override def updateSurveyParamsWC(idSurvey: Long, params: Seq[SurveyParam])(implicit c: Connection): Int = {
    // Every row of the survey is deleted before the inserts, so an empty params clears the survey
    // and returns 0. The result counts the inserted rows only.
    SQL"delete from agri_enquetes_parametres where idenquete = $idSurvey".executeUpdate()
    params.map(p => SQL"insert into agri_enquetes_parametres(idenquete, parametre, valeur) values ($idSurvey, ${p.parameter}, ${p.value})".executeUpdate()).sum
  }
}
