/*
 * Stores and reads survey events in the evenements_agri_enquetes table, where each row is keyed by
 * a survey id (idenquete) and a per-survey number (numero). Every operation comes in two forms.
 * The plain method opens a connection or transaction from the injected Database and calls its WC
 * twin, which runs on a caller-supplied implicit Connection so that several calls can share one
 * transaction. Reads use withConnection, while writes use withTransaction, so an exception part
 * way through insertMultiple or update rolls back the whole batch.
 */
package domain.survey.events.anorm

import java.sql.Connection

import scala.language.postfixOps

import anorm.SqlStringInterpolation
import anorm.SqlParser.long
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

import domain.survey.events.itf.SurveyEventsDao
import domain.survey.events.model.SurveyEvent

class AnormSurveyEventsDao @Inject()(implicit database: Database) extends SurveyEventsDao {
	override def getAll(): Seq[SurveyEvent] = database.withConnection { implicit c => getAllWC() }
	override def getAllWC()(implicit c: Connection): Seq[SurveyEvent] = {
		// Parses zero or more rows, so an empty table yields an empty Seq rather than an error.
		SQL"select * from evenements_agri_enquetes".as(SurveyEvent.parser *)
	}

	override def getBySurvey(idSurvey: Long): Seq[SurveyEvent] = database.withConnection { implicit c => getBySurveyWC(idSurvey) }
	override def getBySurveyWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyEvent] = {
		SQL"select * from evenements_agri_enquetes where idenquete=$idSurvey".as(SurveyEvent.parser *)
	}

	override def insert(event: SurveyEvent, user: String): Int = database.withTransaction { implicit c => insertWC(event, user) }
	override def insertWC(event: SurveyEvent, user: String)(implicit c: Connection): Int = {
		// With no events for the survey, max is null and coalesce yields 0, so the first number is
		// 1; with a maximum of 5 the new number is 6. The parser reads the column by the label
		// "coalesce", so the unaliased expression must come back under that name.
		val newId: Long = SQL"select coalesce(max(numero),0) from evenements_agri_enquetes where idenquete = ${event.idSurvey}".as(long("coalesce").single) + 1

		// A missing eventDate is stored as the current time, and loginmaj takes the user argument.
		// The result is the row count reported by the insert.
		SQL"""INSERT INTO evenements_agri_enquetes(idenquete, numero, dateevenement, commentaires,
              type, typeassocie, idassocie, datecloture, datemaj, loginmaj, jobexecutionid)
            VALUES (
                ${event.idSurvey},
                ${newId},
                ${event.eventDate.getOrElse(DateTime.now).toDate},
                ${event.comment},
                ${event.eventType},
                ${event.associateType},
                ${event.associateId},
                ${event.closeDate.map(_.toDate)},
                ${DateTime.now.toDate},
                ${user},
                ${event.jobexecutionid}
            )
        """.executeUpdate()
	}

	override def insertMultiple(events: Seq[SurveyEvent], user: String): Int = database.withTransaction { implicit c => insertMultipleWC(events, user) }
	/**
	 * Each insert runs on the same connection and sees the rows inserted before it, so with a
	 * current maximum of 5, three events are numbered 6, 7 and 8. The sum is the total number of
	 * rows inserted.
	 */
	override def insertMultipleWC(events: Seq[SurveyEvent], user: String)(implicit c: Connection): Int = events.map(insertWC(_, user)).sum

	override def update(events: Seq[SurveyEvent]): Int = database.withTransaction { implicit c => updateWC(events) }
	// Each event is deleted and inserted again; events without a number get the next free one
	override def updateWC(events: Seq[SurveyEvent])(implicit c: Connection): Int = {
		events.map { event =>
			// This row count is discarded, so the sum for each event counts only its insert.
			SQL"DELETE FROM evenements_agri_enquetes WHERE idenquete = ${event.idSurvey} and numero = ${event.number}".executeUpdate()
			val newId: Long = {
				// The maximum is read after the delete, so an event that keeps its number is
				// written back under the same numero.
				if (event.number.isEmpty) {
					SQL"select coalesce(max(numero),0) from evenements_agri_enquetes where idenquete = ${event.idSurvey}".as(long("coalesce").single) + 1
				} else {
					event.number.get
				}
			}

			// Unlike insertWC, a missing eventDate is written as null, and loginmaj comes from the
			// event's updateLogin instead of a separate user argument.
			SQL"""INSERT INTO evenements_agri_enquetes(idenquete, numero, dateevenement, commentaires,
			  type, typeassocie, idassocie, datecloture, datemaj, loginmaj, jobexecutionid)
            VALUES (
                ${event.idSurvey},
                ${newId},
                ${event.eventDate.map(_.toDate)},
                ${event.comment},
                ${event.eventType},
                ${event.associateType},
                ${event.associateId},
                ${event.closeDate.map(_.toDate)},
                ${DateTime.now.toDate},
                ${event.updateLogin},
                ${event.jobexecutionid}
            )
        """.executeUpdate()
		}.sum
	}

	override def delete(idSurvey: Long, idEvent: Long): Int = database.withTransaction { implicit c => deleteWC(idSurvey, idEvent) }
	override def deleteWC(idSurvey: Long, idEvent: Long)(implicit c: Connection): Int = {
		// Returns 0 when no event with that survey and number exists.
		SQL"DELETE FROM evenements_agri_enquetes WHERE idenquete = $idSurvey and numero = $idEvent".executeUpdate()
	}

	override def deleteBySurvey(idSurvey: Long): Int = database.withTransaction { implicit c => deleteBySurveyWC(idSurvey) }
	override def deleteBySurveyWC(idSurvey: Long)(implicit c: Connection): Int = {
		// Removes every event of the survey and returns how many rows were deleted, which is 0 if
		// the survey has none.
		SQL"DELETE FROM evenements_agri_enquetes WHERE idenquete = $idSurvey".executeUpdate()
	}
}
