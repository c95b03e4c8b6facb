/*
 * Finds the situations of an exploitation's materials that overlap one calendar year. It runs on
 * the caller's connection. Results are sorted by material id, then by situation start, so one
 * material's successive sites come back together in order.
 */
package fr.belrabex.daeau.materiel.anorms.variousMateriel

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousSituation
import fr.belrabex.daeau.materiel.itf.variousMateriel.VariousSituationDao
import javax.inject.Singleton
import org.joda.time.DateTime

@Singleton
class AnormVariousSituationDao extends VariousSituationDao {
  // The exploitation's materials are those its repartition links use (pumps and counters as
  // idelement2); a null bound counts as open.
  override def getExploitationSituationByYearWC(idExploitation: Long, year: Int)(implicit c: Connection): Seq[VariousSituation] = {
    // The bounds use the JVM default time zone. For year Y, start is midnight on the first of
    // January of Y, and end is the same instant one year later.
    val start = new DateTime(year, 1, 1, 0, 0)
    val end = start.plusYears(1)
    // The overlap test is half-open: a situation starting exactly at end is excluded, because the
    // start test uses <. A situation ending exactly at start is kept, because the end test uses
    // >=. Both bounds are turned into java.util.Date so the JDBC driver can bind them.
    SQL"""select id, typesite, codesite, libellesite, datesituation, datefinsituation from mat_divers_situations
          where id in (select idelement2 from agri_repartition_exploitation_materiel where codeexploitation = $idExploitation)
            and (datesituation < ${end.toDate} or datesituation is null)
            and (datefinsituation >= ${start.toDate} or datefinsituation is null)
          order by id, datesituation""".as(VariousSituation.parser.*)
  }
}
