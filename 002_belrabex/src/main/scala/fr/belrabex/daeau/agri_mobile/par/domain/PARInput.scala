/*
 * Holds the JSON input for creating a PAR. It carries no id or status code: createPAR computes the
 * id as the maximum plus one and leaves the status unset.
 */
package fr.belrabex.daeau.agri_mobile.par.domain

import play.api.libs.json.{Json, Reads}

case class PARInput(name: Option[String],
                    year: Int,
                    description: Option[String],
                    tanks: Boolean,
                    periode: Int,
                    organism: Option[Long],
                    onlyDeclarationsCompleted: Option[Boolean])

object PARInput {
  implicit val reads: Reads[PARInput] = Json.reads[PARInput]
}
