package fr.belrabex.utils

import fr.belrabex.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime

object ThresholdUtil {
  /** supThresholds: the thresholds whose value at the measure's date is above the measure. */
  case class MeasureThresholdState(supThresholds: Seq[StationThreshold])

  /** The threshold's value for the month of date. */
  def getThresholdValue(threshold: StationThreshold, date: DateTime): Double =
    threshold.monthlyValues.flatMap(_.lift(date.getMonthOfYear - 1)).getOrElse(threshold.value)

  def getMeasureThresholdState(value: Double, date: DateTime, thresholds: Seq[StationThreshold]): MeasureThresholdState =
    MeasureThresholdState(thresholds.filter(threshold => getThresholdValue(threshold, date) > value))
}
