/*
 * Pairs a qualitometer's statistics with its station contributors, the shape returned by
 * QualitometerDao.getAllWithStatsWithParams.
 */
package fr.belrabex.daeau.quality.domain.output

import fr.belrabex.daeau.quality.model.QualitometerStat
import fr.belrabex.daeau.station.links.contributor.StationContributor

case class QualitometerStatOutput(qualitometer: QualitometerStat, contributors: Seq[StationContributor])

object QualitometerStatOutput {
  /**
   * Calls the constructor with both arguments unchanged.
   */
  def toQualitometerStatOutput(qualitometerStat: QualitometerStat, contributors: Seq[StationContributor]): QualitometerStatOutput =
    QualitometerStatOutput(qualitometerStat, contributors)
}
