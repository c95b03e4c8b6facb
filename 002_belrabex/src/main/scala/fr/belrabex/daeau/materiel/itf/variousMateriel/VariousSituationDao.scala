package fr.belrabex.daeau.materiel.itf.variousMateriel

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.materiel.anorms.variousMateriel.AnormVariousSituationDao
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousSituation

@ImplementedBy(classOf[AnormVariousSituationDao])
trait VariousSituationDao {
  /**
   * Situations valid during the year of the materials the exploitation uses.
   */
  def getExploitationSituationByYearWC(idExploitation: Long, year: Int)(implicit c: Connection): Seq[VariousSituation]
}
