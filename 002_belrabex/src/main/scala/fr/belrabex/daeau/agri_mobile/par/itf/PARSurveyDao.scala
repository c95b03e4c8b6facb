/*
 * Declares how links between PARs and surveys are read or deleted by survey id on the caller's
 * implicit Connection; Guice binds it to AnormPARSurveyDao.
 */
package fr.belrabex.daeau.agri_mobile.par.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.par.anorms.AnormPARSurveyDao
import fr.belrabex.daeau.agri_mobile.par.domain.LinkPARSurvey

@ImplementedBy(classOf[AnormPARSurveyDao])
trait PARSurveyDao {

  def getLinkPARSurveyBySurveyWC(idSurvey: Long)(implicit c: Connection): Seq[LinkPARSurvey]

  def deleteLinkPARSurveyBySurveyWC(idSurvey: Long)(implicit c: Connection): Int
}
