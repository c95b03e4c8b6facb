package fr.belrabex.daeau.station.mapSituation.thresholdIndicator

object ThresholdIndicatorResult {
  /** The colour of each threshold colour index. */
  val THRESHOLD_INDICATOR_CLASS: Map[Int, String] =
    Map(0 -> "black", 1 -> "blue", 2 -> "green", 3 -> "yellow", 4 -> "orange", 5 -> "red")
}
