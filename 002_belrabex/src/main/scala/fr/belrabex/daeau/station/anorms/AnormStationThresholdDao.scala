/*
 * Reads the thresholds of one station type from stations_seuils, using a connection held only for
 * the call.
 */
package fr.belrabex.daeau.station.anorms

import anorm._
import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.daeau.station.threshold.StationThreshold
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormStationThresholdDao @Inject()(database: Database) extends StationThresholdDao {
  override def getAllStationThresholds(stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    // stationType is bound as a parameter and compared as text. An unmatched type gives an empty
    // Seq.
    SQL"select code, nom, valeur, couleur, valeursmensuelles from stations_seuils where typestation = $stationType"
      .as(StationThreshold.parser.*)
  }
}
