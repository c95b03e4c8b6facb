/*
 * Lists agri_services on the caller's connection, and writes or deletes one service by id in a
 * transaction of its own.
 */
package fr.belrabex.daeau.agri_mobile.referencial.service

import java.sql.Connection

import anorm.SqlStringInterpolation
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class AnormServiceDao @Inject()(implicit database: Database) extends ServiceDao {
  override def getAllServicesWC(implicit c: Connection): Seq[Service] =
    SQL"select id, libelle, cout, datemaj, loginmaj from agri_services order by id".as(Service.parser.*)

  /**
   * The key comes from the id argument, never from s.id. An upsert stamps the current time and
   * user. Either branch returns the rows touched, which is 0 when the delete finds no row.
   */
  override def updateService(id: Long, service: Option[Service], user: String): Int = database.withTransaction { implicit c =>
    service match {
      case Some(s) =>
        SQL"""insert into agri_services(id, libelle, cout, datemaj, loginmaj)
              values ($id, ${s.name}, ${s.cost}, ${DateTime.now.toDate}, $user)
              on conflict (id) do update set libelle = excluded.libelle, cout = excluded.cout,
                                             datemaj = excluded.datemaj, loginmaj = excluded.loginmaj""".executeUpdate()
      case None => SQL"delete from agri_services where id = $id".executeUpdate()
    }
  }
}
