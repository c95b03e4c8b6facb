package fr.belrabex.daeau.quality.anorms

import java.sql.Connection

import anorm.SqlStringInterpolation
import anorm.SqlParser.scalar
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.itf.SavedResearchDao
import fr.belrabex.daeau.quality.model.{SavedResearch, SavedResearchFilters}
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.Json

class AnormSavedResearchDao @Inject()(implicit database: Database) extends SavedResearchDao {
  /**
    * Get all the researches
    *
    * @return the list of searches to save and their information
    */
  override def getAll(): Seq[SavedResearch] = database.withConnection { implicit c =>
      // The jsonb filter column is cast to text so it is read back as a string.
      SQL"""
            SELECT id, titre, typerecherche, filtre_json::TEXT, login, loginmaj, datemaj
            FROM qualitometres_recherches
        """
        .as(SavedResearch.parser.*)
  }

  /**
    * Get the list of researches depending on the user
 *
    * @param user : user we want information
    * @return the list of the research the user can access
    */
  override def getAllByUser(user: String): Seq[SavedResearch] = database.withConnection { implicit c =>
      // Admins (isadmin = '1') see every research; other users see their own and those with no
      // login. An unknown user makes the subquery NULL, so only the last two conditions apply.
      SQL"""
            SELECT id, titre, typerecherche, filtre_json::TEXT, login, loginmaj, datemaj
            FROM qualitometres_recherches
            WHERE (SELECT isadmin FROM utilisateurs u WHERE u.login = $user) = '1'
               OR login = $user
               OR login IS NULL
        """
        .as(SavedResearch.parser.*)
  }

  override def get(id: Long): Option[SavedResearch] = database.withConnection { implicit c =>
    getWC(id)
  }

  /**
   * Runs on the caller's connection so it can join an existing one; singleOpt gives None for no
   * row and fails if several rows match.
   */
  override def getWC(id: Long)(implicit c: Connection): Option[SavedResearch] =
      SQL"""
            SELECT id, titre, typerecherche, filtre_json::TEXT, login, loginmaj, datemaj
            FROM qualitometres_recherches
            WHERE id = $id
        """
        .as(SavedResearch.parser.singleOpt)

  /**
    * Create a new research and save it
    *
    * @param savedResearch : research to create
    * @param user : user who create the research
    * @return the id of the new research and the update result
    */
  override def create(savedResearch: SavedResearch, user: String): (Long, Int) = database.withTransaction { implicit c =>
    // The next id is the current maximum plus one, e.g. ids 3 and 7 give 8; coalesce makes an
    // empty table start at 1. The lock, held until commit, keeps concurrent creations apart.
    SQL"lock table qualitometres_recherches in share row exclusive mode".execute()
    val id = SQL"SELECT coalesce(max(id), 0) + 1 FROM qualitometres_recherches"
      .as(scalar[Long].single)
    // The filter is serialized with SavedResearchFilters.format and cast to jsonb in SQL to match
    // the column type.
    val res = SQL"""
            INSERT INTO qualitometres_recherches (id, titre, typerecherche, filtre_json, login, loginmaj, datemaj)
            VALUES (
                $id,
                ${savedResearch.title},
                ${savedResearch.researchType},
                ${Json.toJson(savedResearch.jsonFilter)(SavedResearchFilters.format).toString}::jsonb,
                ${savedResearch.login},
                $user,
                now()
            )
        """
      .executeUpdate()

    (id, res)
  }

  /**
    * Update information we posses on one research
    *
    * @param savedResearch : research that we want to update
    * @param user : user who update the research
    * @return the update result
    */
  override def update(id: Long, savedResearch: SavedResearch, user: String): Int = database.withConnection { implicit c =>
      // Returns the number of rows changed; 0 when no research has this id.
      SQL"""
            UPDATE qualitometres_recherches
            SET titre = ${savedResearch.title},
                typerecherche = ${savedResearch.researchType},
                filtre_json = ${Json.toJson(savedResearch.jsonFilter)(SavedResearchFilters.format).toString}::jsonb,
                login = ${savedResearch.login},
                loginmaj = $user,
                datemaj = now()
            WHERE id = $id
        """
          .executeUpdate()
  }

  /**
    * Delete one research we used to save
    *
    * @param id : id of the research we want to delete
    * @return the result of the delete request
    */
  override def delete(id: Long): Int = database.withConnection { implicit c =>
    SQL"""
            DELETE FROM qualitometres_recherches where id = $id
        """
      .executeUpdate()
  }

  /**
    * Get the name of a saved search
    *
    * @param id : id of the searched research
    * @return name of the searched research
    */
  override def getName(id: Long): Option[String] = database.withConnection { implicit c =>
    SQL"""
            SELECT titre
            FROM qualitometres_recherches
            WHERE id = $id
        """
      .as(scalar[String].singleOpt)
  }

  /**
   * None when no research has this id.
   */
  override def getQualityFilter(id: Long): Option[QualityFilter] = database.withConnection { implicit c =>
    getWC(id) match {
      case Some(savedResearch) => Some(savedResearch.jsonFilter.toQualityFilter)
      case None => None
    }
  }
}
