/*
 * Declares the per-station-type threshold read. Guice binds AnormStationThresholdDao unless
 * configured otherwise.
 */
package fr.belrabex.daeau.station.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.station.anorms.AnormStationThresholdDao
import fr.belrabex.daeau.station.threshold.StationThreshold

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def getAllStationThresholds(stationType: String): Seq[StationThreshold]
}
