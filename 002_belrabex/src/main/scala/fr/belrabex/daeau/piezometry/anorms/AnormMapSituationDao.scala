/*
 * Lists the map situations defined for one station type, sorted by id. Each call borrows a
 * connection from the injected Database. An unknown type yields an empty Seq.
 */
package fr.belrabex.daeau.piezometry.anorms

import anorm._
import fr.belrabex.daeau.piezometry.itf.MapSituationDao
import fr.belrabex.daeau.piezometry.model.PiezometryMapSituation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormMapSituationDao @Inject()(database: Database) extends MapSituationDao {
  override def getAll(stationType: String): Seq[PiezometryMapSituation] = database.withConnection { implicit c =>
    SQL"select id, typeindicateur from situations_cartes where typestation = $stationType order by id"
      .as(PiezometryMapSituation.parser.*)
  }
}
