/*
 * Declares the data-access operations for survey events: listing all events or those of one
 * survey, inserting one or many for a given user, updating, and deleting one event or every event
 * of a survey. Each operation comes in two forms. The WC form takes an implicit
 * java.sql.Connection from the caller, so several calls can run on one connection.
 */
package domain.survey.events.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import domain.survey.events.anorm.AnormSurveyEventsDao
import domain.survey.events.model.SurveyEvent

/**
 * With this annotation, Guice injects AnormSurveyEventsDao wherever SurveyEventsDao is requested
 * and no explicit binding exists.
 */
@ImplementedBy(classOf[AnormSurveyEventsDao])
trait SurveyEventsDao {

  def getAll(): Seq[SurveyEvent]

  def getAllWC()(implicit c: Connection): Seq[SurveyEvent]

  def getBySurvey(idSurvey: Long): Seq[SurveyEvent]

  def getBySurveyWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyEvent]

  def insert(surveyEvent: SurveyEvent, user: String): Int

  def insertWC(surveyEvent: SurveyEvent, user: String)(implicit c: Connection): Int

  def insertMultiple(surveyEvents: Seq[SurveyEvent], user: String): Int

  def insertMultipleWC(surveyEvents: Seq[SurveyEvent], user: String)(implicit c: Connection): Int

  def update(surveyEvent: Seq[SurveyEvent]): Int

  def updateWC(surveyEvent: Seq[SurveyEvent])(implicit c: Connection): Int

  def delete(idSurvey: Long, idEvent: Long): Int

  def deleteWC(idSurvey: Long, idEvent: Long)(implicit c: Connection): Int

  def deleteBySurvey(idSurvey: Long): Int

  def deleteBySurveyWC(idSurvey: Long)(implicit c: Connection): Int

}
