package fr.belrabex.daeau.agri_mobile.links.survey.parameters

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormSurveyParamsDao])
trait SurveyParamsDao {
  def getSurveyParamsWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyParam]

  /**
   * Replaces every parameter of the survey by the given ones; returns the number written.
   */
  def updateSurveyParams(idSurvey: Long, params: Seq[SurveyParam], user: String): Int

  def updateSurveyParamsWC(idSurvey: Long, params: Seq[SurveyParam])(implicit c: Connection): Int
}
