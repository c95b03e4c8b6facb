package fr.belrabex.daeau.station.mapSituation

/**
 * A saved map situation, as the station service's map-situation RPC takes it.
 */
case class MapSituation(id: Int)
