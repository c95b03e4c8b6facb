package fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormUpdatedContributorDao])
trait UpdatedContributorDao {
  def getUpdatedContributors(idSurvey: Long): Seq[UpdatedContributorWithLinks]

  /**
   * Writes the contributor's change in place of the one stored for the same survey, exploitation
   * and contributor; returns the number written.
   */
  def updateUpdatedContributor(contributor: UpdatedContributorWithLinks): Int

  def updateUpdatedContributors(contributors: Seq[UpdatedContributorWithLinks]): Int

  /**
   * Copies the exploitation's contributor changes of the survey to intervenants; returns the
   * number of contributors updated.
   */
  def applyUpdatedContributorsWC(idSurvey: Long, idExploitation: Long)(implicit c: Connection): Int
}
