/*
 * Carries the optional criteria of an indices search, one field per criterion, each left as None
 * when absent.
 */
package fr.belrabex.daeau.quality.domain.input

import org.joda.time.DateTime

/**
 * Passed to IndicesDao.searchIndices together with the qualitometers to search. Parameter and
 * producer each come in both a single form and a list form.
 */
case class SearchIndicesInput(startDate: Option[DateTime],
                              endDate: Option[DateTime],
                              status: Option[Int],
                              qualification: Option[Int],
                              parameter: Option[Double],
                              parameters: Option[Seq[Double]],
                              support: Option[String],
                              unit: Option[String],
                              method: Option[String],
                              producer: Option[Int],
                              producers: Option[Seq[Int]],
                              selectionResults: Option[Seq[Double]])
