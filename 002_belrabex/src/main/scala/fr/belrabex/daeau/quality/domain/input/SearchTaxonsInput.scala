package fr.belrabex.daeau.quality.domain.input

import org.joda.time.DateTime

/** phases: 1 to 4 require the matching count (a, b, c, c2), 5 any of them. */
case class SearchTaxonsInput(startDate: Option[DateTime],
                             endDate: Option[DateTime],
                             stations: Option[Seq[Int]],
                             operations: Option[Seq[Int]],
                             producers: Option[Seq[Int]],
                             excludedProducers: Option[Seq[Int]],
                             determiners: Option[Seq[Int]],
                             taxons: Option[Seq[String]],
                             qualification: Option[String],
                             status: Option[String],
                             method: Option[String],
                             point: Option[String],
                             support: Option[String],
                             network: Option[Int],
                             campaign: Option[Int],
                             phases: Option[Seq[Int]])
