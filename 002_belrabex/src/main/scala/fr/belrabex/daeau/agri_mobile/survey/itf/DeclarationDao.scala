package fr.belrabex.daeau.agri_mobile.survey.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.links.declaration.volume.DeclarationVolumes
import fr.belrabex.daeau.agri_mobile.survey.anorms.AnormDeclarationDao
import fr.belrabex.daeau.agri_mobile.survey.domain.Input.DeclarationIdCommentInput
import fr.belrabex.daeau.agri_mobile.survey.domain.{DeclarationWithLinks, DeclarationWithStats}

@ImplementedBy(classOf[AnormDeclarationDao])
trait DeclarationDao {
  def getDeclaration(idDeclaration: Long): Option[DeclarationWithLinks]

  /**
   * The exploitation's declaration in its latest survey.
   */
  def getDeclarationByIdExploitation(idExploitation: Long, user: String): Option[DeclarationWithLinks]

  def getLastDeclarationWithStats(idExploitation: Long): Option[DeclarationWithStats]

  /**
   * The exploitation's declarations, latest survey first.
   */
  def getExploitationDeclarationsWithStats(idExploitation: Long): Seq[DeclarationWithStats]

  /**
   * Updates the exploitation's declaration (and its points when given); returns the rows written.
   */
  def updateDeclarationWithLinks(idExploitation: Long, user: String, declaration: DeclarationWithLinks): Int

  /**
   * Validates the survey's declarations with their comments, copies their contributor changes to
   * intervenants and writes the volumes. contactsOnly copies the contributor changes only;
   * ignoreVolumes leaves the volumes out. Returns the rows written.
   */
  def validateDeclarations(declarations: Seq[DeclarationIdCommentInput], volumes: Seq[DeclarationVolumes], idSurvey: Long, user: String,
                           contactsOnly: Option[Boolean], ignoreVolumes: Option[Boolean]): Int
}
