/*
 * Inserts one DeclarationVolumes row into agri_prel_volumes on the caller's connection and returns
 * the inserted row count; it opens no transaction of its own.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.volume

import java.sql.Connection

import anorm.SqlStringInterpolation
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime

@Singleton
class DeclarationVolumesDao @Inject()() {

  /** Inserts one row of agri_prel_volumes; the update date defaults to now. */
  def insertVolumesWC(v: DeclarationVolumes)(implicit c: Connection): Int =
    // The column list and the value list must stay in the same order. None values bind as null,
    // and dates go through toDate. Only updateDate is filled when absent, with the time of the
    // call.
    SQL"""insert into agri_prel_volumes (idexploitation, codeinstallation, anneedemande, idenquete, volumedemande,
            volumeattribue, volumeautorise, loginattribution, dateattribution, loginautorisation, dateautorisation,
            commentaire, datemaj, loginmaj, volumedemandeetiage, volumeattribueetiage, volumeautorisetiage, idusageprevi)
          values (${v.idExploitation}, ${v.idInstallation}, ${v.year}, ${v.idSurvey}, ${v.askedVolume},
            ${v.attributedVolume}, ${v.authorizedVolume}, ${v.attributionLogin}, ${v.attributionDate.map(_.toDate)},
            ${v.authorizationLogin}, ${v.authorizationDate.map(_.toDate)}, ${v.comment},
            ${v.updateDate.getOrElse(DateTime.now).toDate}, ${v.updateLogin}, ${v.askedVolumeLowWater},
            ${v.attributedVolumeLowWater}, ${v.authorizedVolumeLowWater}, ${v.idUsagePrevi})""".executeUpdate()
}
