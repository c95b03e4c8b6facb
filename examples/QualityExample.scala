/*
 * Prints a sample of the quality data of the configured database. It builds the Guice injector,
 * takes three DAOs from it, and prints the station count with ten stations, ten stations'
 * operation statistics, the latest results and the saved research titles. It then shuts down the
 * Database.
 */
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.itf.{IndicesDao, QualitometerDao, SavedResearchDao}
import play.api.db.Database

/** Reads the quality data of the configured database through the library's DAOs. */
object QualityExample {
  def main(args: Array[String]): Unit = {
    val injector = Main.injector()
    val qualitometerDao = injector.getInstance(classOf[QualitometerDao])
    val indicesDao = injector.getInstance(classOf[IndicesDao])
    val savedResearchDao = injector.getInstance(classOf[SavedResearchDao])

    val qualitometers = qualitometerDao.getAllLight()
    println(s"${qualitometers.size} qualitometers")
    qualitometers.take(10).foreach(q => println(s"  ${q.id.toInt} ${q.code.getOrElse("-")} ${q.name.getOrElse("")}"))
    qualitometerDao.getAllWithStats().take(10).foreach(q =>
      println(s"  ${q.id.toInt}: ${q.operationCount.getOrElse(0L)} operations, last on ${q.endDate.map(_.toString("yyyy-MM-dd")).getOrElse("-")}"))

    // Both fields None, so no station or parameter restriction applies.
    val lastResults = indicesDao.getLastIndices(QualityFilter(None, None))
    println(s"${lastResults.size} latest results")
    lastResults.take(10).foreach(i => println(s"  station ${i.qualitometerId.map(_.toInt).getOrElse("-")}, parameter ${i.parameter.map(_.toInt).getOrElse("-")}: ${i.result.getOrElse("-")} ${i.unit.getOrElse("")}"))

    println(s"Saved researches: ${savedResearchDao.getAll().map(_.title).mkString(", ")}")
    // Comes last, after every DAO call, since it shuts the Database down.
    injector.getInstance(classOf[Database]).shutdown()
  }
}
