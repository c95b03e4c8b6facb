/*
 * Computes a usage's need by calling the database function f_calculebesoin with the usage's fields
 * and the unit.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormInstallationUsageProvisionalDao @Inject()(database: Database) extends InstallationUsageProvisionalDao {
  override def getCalculatedVolume(usage: InstallationUsageProvisional, uge: Long): Option[Double] = database.withConnection { implicit c =>
    // The ::int and ::float8 casts type each bound value, including None, which binds as null. The
    // single parser expects exactly one row, and a null result becomes None.
    SQL"""select f_calculebesoin(${usage.idCulture}::int, ${usage.area}::float8, $uge::int, ${usage.irrigationMode}::int, ${usage.soilType}::int,
            ${usage.soilDepth}::int, ${usage.nbRotation}::int, ${usage.requestType}::int, ${usage.requestedYear}::int)""".as(scalar[Option[Double]].single)
  }
}
