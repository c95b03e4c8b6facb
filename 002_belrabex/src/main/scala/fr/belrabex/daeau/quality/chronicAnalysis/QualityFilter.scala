package fr.belrabex.daeau.quality.chronicAnalysis

/** Restricts the results to these stations and parameters; an empty list selects nothing. */
case class QualityFilter(stations: Option[Seq[Int]], parameters: Option[Seq[String]])
