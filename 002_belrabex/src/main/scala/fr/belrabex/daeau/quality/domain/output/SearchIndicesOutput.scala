/*
 * Pairs one indices search result with a qualitometer for IndicesDao.searchIndices.
 */
package fr.belrabex.daeau.quality.domain.output

import fr.belrabex.daeau.quality.domain.SearchIndicesResult
import fr.belrabex.daeau.quality.model.Qualitometer

case class SearchIndicesOutput(result: SearchIndicesResult, qualitometer: Qualitometer)
