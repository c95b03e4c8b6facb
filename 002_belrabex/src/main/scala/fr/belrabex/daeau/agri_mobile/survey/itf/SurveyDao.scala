package fr.belrabex.daeau.agri_mobile.survey.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.survey.anorms.AnormSurveyDao
import fr.belrabex.daeau.agri_mobile.survey.domain._
import fr.belrabex.daeau.agri_mobile.survey.model.Survey

@ImplementedBy(classOf[AnormSurveyDao])
trait SurveyDao {
  def getSurvey(idSurvey: Long, user: String): Option[SurveyWithLinks]

  def getSurveys: Seq[Survey]

  def getSurveysWithStats(user: String): Seq[SurveyWithStats]

  /**
   * Some updates the survey (and its parameters when given); None removes it with its parameters.
   * Returns the number of rows written.
   */
  def updateSurvey(idSurvey: Long, user: String, survey: Option[SurveyWithLinks]): Int

  def createSurvey(survey: SurveyWithLinks, user: String): Long

  /**
   * Copies the survey and its parameters; returns the new id and the rows inserted, (0, 0) for an
   * unknown survey.
   */
  def duplicateSurvey(params: SurveyDuplicateParams): (Long, Int)

  def changeAdminExploitation(user: String, idExploitation: Long): Int

  def deleteAdminExploitation(user: String, idExploitation: Long): Int

  def controlSurveyDeclarations(idSurvey: Long, idExploitations: Seq[Long], year: Int, forceCheck: Boolean): Seq[DeclarationControl]

  def getSurveyWithDeclarationsIds: Seq[SurveyWithDeclarationsIds]
}
