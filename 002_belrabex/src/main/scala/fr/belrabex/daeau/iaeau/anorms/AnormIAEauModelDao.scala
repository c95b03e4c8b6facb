/*
 * Lists the models of one station, sorted by model id. Each call borrows its own connection from
 * the injected Database. A station with no models yields an empty Seq, and a null model id or
 * model type fails the parse.
 */
package fr.belrabex.daeau.iaeau.anorms

import anorm._
import fr.belrabex.daeau.iaeau.dao.IAEauModelDao
import fr.belrabex.daeau.iaeau.model.IAEauModel
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormIAEauModelDao @Inject()(database: Database) extends IAEauModelDao {
  override def getModels(stationId: Int, stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"select idmodele, typemodele from iaeau_modeles where codestation = $stationId and typestation = $stationType order by idmodele"
      .as(IAEauModel.parser.*)
  }
}
