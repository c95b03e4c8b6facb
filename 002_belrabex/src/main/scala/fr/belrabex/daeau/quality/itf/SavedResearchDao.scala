/*
 * Declares the data-access operations for saved research records; Guice injects the Anorm-backed
 * implementation wherever this trait is requested, unless another binding overrides it.
 */
package fr.belrabex.daeau.quality.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormSavedResearchDao
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.model.SavedResearch

import java.sql.Connection

@ImplementedBy(classOf[AnormSavedResearchDao])
trait SavedResearchDao {
  def getAll(): Seq[SavedResearch]
  def getAllByUser(user: String): Seq[SavedResearch]

  def get(id: Long): Option[SavedResearch]

  /**
   * Looks up by id like get, but runs on a connection the caller supplies implicitly, so it can
   * share that caller's open connection or transaction.
   */
  def getWC(id: Long)(implicit c: Connection): Option[SavedResearch]
  def create(savedResearch: SavedResearch, user: String): (Long, Int)

  def update(id: Long, savedResearch: SavedResearch, user: String): Int

  def delete(id: Long): Int

  def getQualityFilter(id: Long): Option[QualityFilter]

  def getName(id: Long): Option[String]
}
