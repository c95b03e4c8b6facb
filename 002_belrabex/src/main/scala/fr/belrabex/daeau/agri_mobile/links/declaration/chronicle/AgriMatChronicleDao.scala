package fr.belrabex.daeau.agri_mobile.links.declaration.chronicle

import com.google.inject.ImplementedBy
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormAgriMatChronicleDao])
trait AgriMatChronicleDao {
  /**
   * Ids of the pumps placed on the sampling point at some time within [start, end] that the
   * exploitation uses there.
   */
  def getAllMatsIdBySamplingPointAndExploitAndDate(idExploitation: Long, idSamplingPoint: Long, start: DateTime, end: DateTime): Seq[Int]
}
