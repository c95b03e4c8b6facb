/*
 * Declares taxon searches at three widths, all driven by the same SearchTaxonsInput filter. Each
 * width has a WC twin that runs on the caller's implicit Connection. The full search returns
 * SearchTaxonsResult, the light one returns the type without per-sample counts, and the ultra
 * light one returns only ids, date, taxon and the four counts.
 */
package fr.belrabex.daeau.quality.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormTaxonsDao
import fr.belrabex.daeau.quality.domain.input.SearchTaxonsInput
import fr.belrabex.daeau.quality.domain.{SearchTaxonsResult, SearchTaxonsResultLight, SearchTaxonsResultUltraLight}

/**
 * Guice supplies AnormTaxonsDao unless an explicit binding replaces it.
 */
@ImplementedBy(classOf[AnormTaxonsDao])
trait TaxonsDao {
  def searchTaxons(filter: SearchTaxonsInput): Seq[SearchTaxonsResult]
  def searchTaxonsWC(filter: SearchTaxonsInput)(implicit c: Connection): Seq[SearchTaxonsResult]

  def searchTaxonsLight(filter: SearchTaxonsInput): Seq[SearchTaxonsResultLight]
  def searchTaxonsLightWC(filter: SearchTaxonsInput)(implicit c: Connection): Seq[SearchTaxonsResultLight]

  /**
   * The narrowest result type.
   */
  def searchTaxonsUltraLight(filter: SearchTaxonsInput): Seq[SearchTaxonsResultUltraLight]
  def searchTaxonsUltraLightWC(filter: SearchTaxonsInput)(implicit c: Connection): Seq[SearchTaxonsResultUltraLight]
}
