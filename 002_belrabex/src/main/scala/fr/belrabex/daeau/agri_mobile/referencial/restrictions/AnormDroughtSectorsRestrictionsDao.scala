/*
 * Reads and writes the restriction in force in each drought sector in
 * agri_secteurs_secheresse_restrictions, and lists them sorted by sector.
 */
package fr.belrabex.daeau.agri_mobile.referencial.restrictions

import anorm.SqlStringInterpolation
import javax.inject.Inject
import play.api.db.Database

class AnormDroughtSectorsRestrictionsDao @Inject()(implicit database: Database) extends DroughtSectorsRestrictionsDao {
  override def getAllDroughtSectorsRestrictions(): Seq[DroughtSectorRestriction] = database.withConnection { implicit c =>
    SQL"select idsecteur, idrestriction from agri_secteurs_secheresse_restrictions order by idsecteur".as(DroughtSectorRestriction.parser.*)
  }

  /**
   * All upserts share one transaction, so a failing row rolls back the whole batch. A conflict on
   * idsecteur replaces only the restriction. Each statement counts one row, so two entries for
   * sector 3 return 2, and the later one is kept.
   */
  override def updateDroughtSectorsRestrictions(droughtSectorsRestrictions: Seq[DroughtSectorRestriction]): Int = database.withTransaction { implicit c =>
    droughtSectorsRestrictions.map(r =>
      SQL"""insert into agri_secteurs_secheresse_restrictions(idsecteur, idrestriction)
            values (${r.idSector}, ${r.idRestriction})
            on conflict (idsecteur) do update set idrestriction = excluded.idrestriction""".executeUpdate()
    ).sum
  }
}
