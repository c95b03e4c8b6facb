/*
 * Finds and deletes the links between one survey and its PARs in agri_pars_enquetes on the
 * caller's connection, so the caller decides the transaction. The delete returns how many links
 * were removed.
 */
package fr.belrabex.daeau.agri_mobile.par.anorms

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.par.domain.LinkPARSurvey
import fr.belrabex.daeau.agri_mobile.par.itf.PARSurveyDao
import javax.inject.{Inject, Singleton}

@Singleton
class AnormPARSurveyDao @Inject()() extends PARSurveyDao {

  override def getLinkPARSurveyBySurveyWC(idSurvey: Long)(implicit c: Connection): Seq[LinkPARSurvey] =
    SQL"select idpar, idenquete from agri_pars_enquetes where idenquete = $idSurvey".as(LinkPARSurvey.parser.*)

  override def deleteLinkPARSurveyBySurveyWC(idSurvey: Long)(implicit c: Connection): Int =
    SQL"delete from agri_pars_enquetes where idenquete = $idSurvey".executeUpdate()
}
