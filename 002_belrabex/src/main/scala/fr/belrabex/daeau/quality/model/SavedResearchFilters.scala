/*
 * Holds a saved search's stations and parameters, with a Play JSON format and a conversion to
 * QualityFilter.
 */
package fr.belrabex.daeau.quality.model

import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import play.api.libs.json.{Format, Json}

case class SavedResearchFilters(stations: Option[Seq[Int]], parameters: Option[Seq[String]]) {
  def toQualityFilter: QualityFilter = QualityFilter(stations, parameters)
}

object SavedResearchFilters {
  /**
   * Because both fields are Options, a missing key reads as None.
   */
  implicit val format: Format[SavedResearchFilters] = Json.format[SavedResearchFilters]
}
