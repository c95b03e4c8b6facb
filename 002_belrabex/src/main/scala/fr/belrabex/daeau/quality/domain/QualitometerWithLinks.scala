/*
 * Joins a qualitometer's own columns and its optional station links into one value. The companion
 * apply builds it from a Qualitometer and a QualitometerLinks, and getLinks splits the links back
 * out under the station id. Both conversions pass their arguments by position. Adding, removing or
 * moving a field therefore means changing the case class, apply and, for a link, getLinks in the
 * same order, or values land in the wrong field. The compiler catches a mismatch only where the
 * types differ.
 */
package fr.belrabex.daeau.quality.domain

import fr.belrabex.daeau.station.links.accessibilities.StationAccessibility
import fr.belrabex.daeau.station.links.altimetrySystem.StationAltimetrySystem
import fr.belrabex.daeau.station.links.aquifer.StationAquifer
import fr.belrabex.daeau.station.links.arrangements.StationArrangement
import fr.belrabex.daeau.station.links.casings.StationCasing
import fr.belrabex.daeau.station.links.contacts.StationContact
import fr.belrabex.daeau.station.links.contributor.StationContributor
import fr.belrabex.daeau.station.links.functions.StationFunction
import fr.belrabex.daeau.station.links.geo.StationGeoData
import fr.belrabex.daeau.station.links.hydroEntity.StationHydroEntity
import fr.belrabex.daeau.station.links.landmark.StationLandmark
import fr.belrabex.daeau.station.links.lithologicType.StationLithologicType
import fr.belrabex.daeau.station.links.lithology.StationLithology
import fr.belrabex.daeau.station.links.locations.StationLocation
import fr.belrabex.daeau.station.links.measureMethod.StationMeasureMethod
import fr.belrabex.daeau.station.links.network.StationNetwork
import fr.belrabex.daeau.station.links.samplePoints.StationSamplePoint
import fr.belrabex.daeau.station.links.usages.StationUsage
import fr.belrabex.daeau.station.links.watermass.StationWatermass
import fr.belrabex.daeau.station.links.work.StationWork
import fr.belrabex.daeau.quality.model.Qualitometer
import org.joda.time.DateTime

/**
 * Every field is an Option, so a partly filled value can exist. Here id is None until the
 * qualitometer has one. Each link_ field holds one kind of link: None means that kind was not
 * given, while Some of an empty Seq means it was given with no entries. Most scalar fields are
 * Double even when they hold codes, because they follow the column types read into Qualitometer.
 */
case class QualitometerWithLinks(id: Option[Double],
                                 code: Option[String],
                                 name: Option[String],
                                 nature: Option[Double],
                                 creation: Option[DateTime],
                                 close: Option[DateTime],
                                 x: Option[Double],
                                 y: Option[Double],
                                 projection: Option[Double],
                                 altitude: Option[Double],
                                 comment: Option[String],
                                 townCode: Option[String],
                                 designation: Option[String],
                                 startDepth: Option[Double],
                                 endDepth: Option[Double],
                                 recommendDepth: Option[Double],
                                 finality: Option[Double],
                                 qualitometerType: Option[Double],
                                 waterSourceType: Option[Double],
                                 address: Option[String],
                                 fieldMode: Option[Double],
                                 stateCode: Option[Double],
                                 location: Option[String],
                                 contactCode: Option[Double],
                                 stationType: Option[String],
                                 her1: Option[Double],
                                 her2: Option[Double],
                                 hydroCode: Option[String],
                                 strahlerRank: Option[Double],
                                 strahlerValue: Option[Double],
                                 frType: Option[Double],
                                 canal: Option[String],
                                 niveautypologiquetheo: Option[Double],
                                 pk: Option[Double],
                                 watershedSurfaceArea: Option[Double],
                                 watershed: Option[Double],
                                 watershed2: Option[Double],
                                 watershed3: Option[Double],
                                 watershed4: Option[Double],
                                 slope: Option[Double],
                                 qualityCode: Option[Double],
                                 representativenessCode: Option[Double],
                                 confidential: Option[String],
                                 countryCode: Option[String],
                                 qualitointerCode: Option[Double],
                                 river: Option[String],
                                 updateLogin: Option[String],
                                 updateDate: Option[DateTime],
                                 calciumClass: Option[Double],
                                 fishCode: Option[Double],
                                 previsionalVisitNumber: Option[Double],
                                 declarationTownCode: Option[String],
                                 jobExecutionId: Option[Int],
                                 link_work: Option[Seq[StationWork]],
                                 link_contributors: Option[Seq[StationContributor]],
                                 link_altimetrySystems: Option[Seq[StationAltimetrySystem]],
                                 link_landmarks: Option[Seq[StationLandmark]],
                                 link_networks: Option[Seq[StationNetwork]],
                                 link_measureMethod: Option[Seq[StationMeasureMethod]],
                                 link_watermasses: Option[Seq[StationWatermass]],
                                 link_lithology: Option[Seq[StationLithology]],
                                 link_lithologicType: Option[Seq[StationLithologicType]],
                                 link_casings: Option[Seq[StationCasing]],
                                 link_functions: Option[Seq[StationFunction]],
                                 link_usages: Option[Seq[StationUsage]],
                                 link_arrangements: Option[Seq[StationArrangement]],
                                 link_accessibilities: Option[Seq[StationAccessibility]],
                                 link_geo: Option[Seq[StationGeoData]],
                                 link_contacts: Option[Seq[StationContact]],
                                 link_locations: Option[Seq[StationLocation]],
                                 link_aquifers: Option[Seq[StationAquifer]],
                                 link_hydroEntity: Option[Seq[StationHydroEntity]],
                                 link_samplePoints: Option[Seq[StationSamplePoint]]) {
  /**
   * Builds the links value keyed by the station id, passing all twenty link fields through
   * unchanged and in their declared order. id.get throws NoSuchElementException when id is None,
   * so call this only on a value that has an id. A value built by the companion apply always has
   * one, since apply wraps q.id in Some. A value built directly, or decoded without an id, may
   * not.
   */
  def getLinks: QualitometerLinks = QualitometerLinks(id.get, link_work, link_contributors, link_altimetrySystems,
    link_landmarks, link_networks, link_measureMethod, link_watermasses, link_lithology, link_lithologicType,
    link_casings, link_functions, link_usages, link_arrangements, link_accessibilities, link_geo, link_contacts,
    link_locations, link_aquifers, link_hydroEntity, link_samplePoints)
}

/**
 * Companion for building the combined value from its two halves.
 */
object QualitometerWithLinks {
  /**
   * Copies the fields of q in declaration order, then the twenty link fields of links. The id is
   * wrapped in Some, so getLinks can be called on the result. The Seqs inside the links are passed
   * as the same references, not copied. Called as apply(q, links), it gives a value whose getLinks
   * yields q.id with the same link Options that links held.
   */
  def apply(q: Qualitometer, links: QualitometerLinks): QualitometerWithLinks = QualitometerWithLinks(
    Some(q.id), q.code, q.name, q.nature, q.creation, q.close, q.x, q.y, q.projection,
    q.altitude, q.comment, q.townCode, q.designation, q.startDepth, q.endDepth, q.recommendDepth, q.finality,
    q.qualitometerType, q.waterSourceType, q.address, q.fieldMode, q.stateCode, q.location, q.contactCode,
    q.stationType, q.her1, q.her2, q.hydroCode, q.strahlerRank, q.strahlerValue, q.frType, q.canal,
    q.niveautypologiquetheo, q.pk, q.watershedSurfaceArea, q.watershed, q.watershed2, q.watershed3, q.watershed4,
    q.slope, q.qualityCode, q.representativenessCode, q.confidential, q.countryCode, q.qualitointerCode, q.river,
    q.updateLogin, q.updateDate, q.calciumClass, q.fishCode, q.previsionalVisitNumber, q.declarationTownCode,
    q.jobExecutionId, links.link_work, links.link_contributors, links.link_altimetrySystems, links.link_landmarks,
    links.link_networks, links.link_measureMethod, links.link_watermasses, links.link_lithology,
    links.link_lithologicType, links.link_casings, links.link_functions, links.link_usages, links.link_arrangements,
    links.link_accessibilities, links.link_geo, links.link_contacts, links.link_locations, links.link_aquifers,
    links.link_hydroEntity, links.link_samplePoints)
}
