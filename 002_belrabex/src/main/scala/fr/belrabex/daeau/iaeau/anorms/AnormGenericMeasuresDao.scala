/*
 * Reads generic measures for one object type, object id and measure type, sorted by date. Each
 * call borrows a connection from the injected Database and gives it back when the block ends, so
 * it does not share a caller's transaction. A combination with no rows yields an empty Seq rather
 * than an error.
 */
package fr.belrabex.daeau.iaeau.anorms

import anorm._
import fr.belrabex.daeau.iaeau.dao.GenericMeasuresDao
import fr.belrabex.daeau.iaeau.model.GenericMeasure
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormGenericMeasuresDao @Inject()(database: Database) extends GenericMeasuresDao {
  override def getMeasures(objectType: String, objectId: Long, measureType: String): Seq[GenericMeasure] =
    database.withConnection { implicit c =>
      SQL"""select datemesure, valeur, valeur2, valeur3, valeur4 from iaeau_mesures_generiques
            where typeobjet = $objectType and idobjet = $objectId and typemesure = $measureType order by datemesure"""
        .as(GenericMeasure.parser.*)
    }
}
