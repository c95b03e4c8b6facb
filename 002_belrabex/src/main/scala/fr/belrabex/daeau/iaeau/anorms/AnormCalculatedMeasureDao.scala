/*
 * Reads the measures every model computed for one station type and code, in date order. It runs on
 * the connection the caller passes in, so it takes part in the caller's transaction and does not
 * open a connection itself. Rows sharing a date come back in no set order.
 */
package fr.belrabex.daeau.iaeau.anorms

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.iaeau.dao.CalculatedMeasureDao
import fr.belrabex.daeau.iaeau.model.CalculatedMeasure
import javax.inject.Singleton

@Singleton
class AnormCalculatedMeasureDao extends CalculatedMeasureDao {
  override def getMeasuresWC(stationId: Int, stationType: String)(implicit c: Connection): Seq[CalculatedMeasure] =
    SQL"""select idmodele, datemesure, valeur from iaeau_mesures_calculees
          where codestation = $stationId and typestation = $stationType order by datemesure"""
      .as(CalculatedMeasure.parser.*)
}
