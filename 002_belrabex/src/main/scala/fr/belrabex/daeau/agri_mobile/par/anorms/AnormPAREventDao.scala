/*
 * Reads and inserts PAR events in evenements_agri_pars. insertWC numbers each event within its PAR
 * and runs on the caller's connection. insertMultiple wraps insertMultipleWC in one transaction,
 * so a batch is written or rolled back whole, and the result sums each insert's row count.
 */
package fr.belrabex.daeau.agri_mobile.par.anorms

import java.sql.Connection

import anorm.SqlParser.long
import anorm.SqlStringInterpolation
import fr.belrabex.daeau.agri_mobile.par.domain.PAREvent
import fr.belrabex.daeau.agri_mobile.par.itf.PAREventDao
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormPAREventDao @Inject()(database: Database) extends PAREventDao {

  override def getAll(): Seq[PAREvent] = database.withConnection { implicit c =>
    SQL"select * from evenements_agri_pars".as(PAREvent.parser.*)
  }

  override def getByPAR(idPAR: Long): Seq[PAREvent] = database.withConnection { implicit c =>
    SQL"select * from evenements_agri_pars where idpar = $idPAR".as(PAREvent.parser.*)
  }

  /** Numbers follow the survey events: the first event of a PAR gets 1, then max + 1. */
  override def insertWC(event: PAREvent, user: String)(implicit c: Connection): Int = {
    // The event's own number is ignored. Inserts run one after another on one connection, so each
    // sees the numbers already written: two events for a PAR whose highest number is 3 get 4 and
    // 5.
    val newId: Long = SQL"select coalesce(max(numero),0) from evenements_agri_pars where idpar = ${event.idPAR}".as(long("coalesce").single) + 1

    // A missing event date is stored as the current time, as is datemaj.
    SQL"""INSERT INTO evenements_agri_pars(idpar, numero, dateevenement, commentaires,
            type, typeassocie, idassocie, datecloture, datemaj, loginmaj, jobexecutionid)
          VALUES (${event.idPAR}, $newId, ${event.eventDate.getOrElse(DateTime.now).toDate}, ${event.comment},
            ${event.eventType}, ${event.associateType}, ${event.associateId}, ${event.closeDate.map(_.toDate)},
            ${DateTime.now.toDate}, $user, ${event.jobexecutionid})""".executeUpdate()
  }

  override def insertMultiple(events: Seq[PAREvent], user: String): Int = database.withTransaction { implicit c =>
    insertMultipleWC(events, user)
  }

  override def insertMultipleWC(events: Seq[PAREvent], user: String)(implicit c: Connection): Int = events.map(insertWC(_, user)).sum
}
