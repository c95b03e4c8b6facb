/*
 * Declares the reads, writes and deletes of operation indices. Guice injects the Anorm
 * implementation through @ImplementedBy. Each method ending in WC takes the caller's implicit
 * Connection, so several calls can share one connection. Each write method takes the acting user
 * and returns an Int.
 */
package fr.belrabex.daeau.quality.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormIndicesDao
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.domain.input.SearchIndicesInput
import fr.belrabex.daeau.quality.domain.output.SearchIndicesOutput
import fr.belrabex.daeau.quality.model.{Indice, Qualitometer}

/**
 * Guice uses AnormIndicesDao whenever this trait is requested and no explicit binding overrides
 * it.
 */
@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  def searchIndices(criterias: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[SearchIndicesOutput]

  def getOperationIndices(qualitometerId: Double, operationId: Double): Seq[Indice]
  /**
   * WC twin of getOperationIndices: it runs on the caller's implicit Connection.
   */
  def getOperationIndicesWC(qualitometerId: Double, operationId: Double)(implicit c: Connection): Seq[Indice]

  def updateOperationIndice(indice: Indice, user: String): Int
  def insertOperationIndice(indice: Indice, user: String): Int
  /**
   * Takes the whole list with one user and returns a single Int for all of it.
   */
  def insertAllOperationIndices(list: Seq[Indice], user: String): Int
  /**
   * The only write with a WC twin. It takes a single Indice.
   */
  def insertWC(indice: Indice, user: String)(implicit c: Connection): Int
  def deleteOperationIndice(indice: Indice, user: String): Int
  /**
   * Unlike the other deletes, it takes raw ids and no user.
   */
  def deleteAll(qualitometer: Double, operation: Double): Int
  /**
   * Narrows deleteAll's ids with a parameter code.
   */
  def deleteOperationIndiceCalcule(qualitometerId: Double, operationId: Double, parameter: Double): Int

  /** The results of the latest date of each parameter. */
  def getLastIndices(filter: QualityFilter): Seq[Indice]
  /** The same within the latest year that has results. */
  def getLastYearIndices(filter: QualityFilter): Seq[Indice]
}
