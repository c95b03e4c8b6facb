/*
 * Stores contributor changes of a declaration in agri_declarations_intervenants_maj and copies
 * them to intervenants. A change is saved as a delete followed by an insert on its survey,
 * exploitation and contributor, so at most one row per triple remains. The single and batch
 * updates run that pair inside withTransaction. applyUpdatedContributorsWC instead runs on the
 * caller's connection and transaction.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor

import java.sql.Connection

import anorm.SqlStringInterpolation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormUpdatedContributorDao @Inject()(database: Database) extends UpdatedContributorDao {
  /**
   * Rows come ordered by exploitation, then by contributor.
   */
  override def getUpdatedContributors(idSurvey: Long): Seq[UpdatedContributorWithLinks] = database.withConnection { implicit c =>
    SQL"""select enqueteid, codeexploitation, codeintervenant, nom, rue, codecommune, codepostal, telephone, email
          from agri_declarations_intervenants_maj where enqueteid = $idSurvey order by codeexploitation, codeintervenant"""
      .as(UpdatedContributorWithLinks.parser.*)
  }

  override def updateUpdatedContributor(contributor: UpdatedContributorWithLinks): Int = database.withTransaction { implicit c =>
    updateUpdatedContributorWC(contributor)
  }

  /**
   * The whole list runs in one transaction, so a failure on any item rolls every item back; a
   * later duplicate in the list replaces an earlier one.
   */
  override def updateUpdatedContributors(contributors: Seq[UpdatedContributorWithLinks]): Int = database.withTransaction { implicit c =>
    contributors.map(updateUpdatedContributorWC).sum
  }

  /**
   * Returns the insert's count, which is 1 per contributor; the delete's count is dropped.
   */
  private def updateUpdatedContributorWC(ct: UpdatedContributorWithLinks)(implicit c: Connection): Int = {
    SQL"""delete from agri_declarations_intervenants_maj
          where enqueteid = ${ct.idSurvey} and codeexploitation = ${ct.idExploitation} and codeintervenant = ${ct.idContributor}""".executeUpdate()
    SQL"""insert into agri_declarations_intervenants_maj(enqueteid, codeexploitation, codeintervenant, nom, rue, codecommune, codepostal, telephone, email)
          values (${ct.idSurvey}, ${ct.idExploitation}, ${ct.idContributor}, ${ct.name}, ${ct.address}, ${ct.cityCode}, ${ct.postalCode},
                  ${ct.phone}, ${ct.email})""".executeUpdate()
  }

  // A field left empty in the change keeps the contributor's value.
  override def applyUpdatedContributorsWC(idSurvey: Long, idExploitation: Long)(implicit c: Connection): Int =
    // Joins each change to its contributor by code; contributors without a change for this survey
    // and exploitation are left untouched.
    SQL"""update intervenants i set nom = coalesce(m.nom, i.nom), rue = coalesce(m.rue, i.rue), codecommune = coalesce(m.codecommune, i.codecommune),
                 codepostal = coalesce(m.codepostal, i.codepostal), telephone = coalesce(m.telephone, i.telephone), email = coalesce(m.email, i.email)
          from agri_declarations_intervenants_maj m
          where m.codeintervenant = i.codeintervenant and m.enqueteid = $idSurvey and m.codeexploitation = $idExploitation""".executeUpdate()
}
