package fr.belrabex.daeau.iaeau.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.anorms.AnormCalculatedMeasureDao
import fr.belrabex.daeau.iaeau.model.CalculatedMeasure

@ImplementedBy(classOf[AnormCalculatedMeasureDao])
trait CalculatedMeasureDao {
  /** The measures every model computed for the station, in date order. */
  def getMeasuresWC(stationId: Int, stationType: String)(implicit c: Connection): Seq[CalculatedMeasure]
}
