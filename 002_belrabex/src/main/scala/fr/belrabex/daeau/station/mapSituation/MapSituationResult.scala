package fr.belrabex.daeau.station.mapSituation

import org.joda.time.DateTime

/**
 * One indicator result of a station for a map situation, as the station service computes it.
 */
case class MapSituationResult(indicatorDate: Option[DateTime],
                              trendColor: Option[String],
                              trendLabel: Option[String],
                              thresholdName: Option[String])
