package fr.belrabex.daeau.agri_mobile.links.declaration.chronicle

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormAgriMatChronicleDao @Inject()(database: Database) extends AgriMatChronicleDao {
  // Pump situations (typesite 7) on the point; a null bound counts as open. typelien 1 links the
  // pump (idelement2) to the point (idelement1) for the exploitation.
  override def getAllMatsIdBySamplingPointAndExploitAndDate(idExploitation: Long, idSamplingPoint: Long, start: DateTime, end: DateTime): Seq[Int] =
    database.withConnection { implicit c =>
      SQL"""select distinct mds.id from mat_divers_situations mds
              inner join agri_repartition_exploitation_materiel arem
                on (arem.idelement1 = mds.codesite and arem.idelement2 = mds.id and arem.typelien = 1 and arem.codeexploitation = $idExploitation)
            where mds.typesite = 7 and mds.codesite = $idSamplingPoint
              and (mds.datesituation <= ${end.toDate} or mds.datesituation is null)
              and (mds.datefinsituation >= ${start.toDate} or mds.datefinsituation is null)
            order by mds.id""".as(scalar[Int].*)
    }
}
