/*
 * JUnit tests of the saved-research, taxon and indice DAOs from TestSupport's Guice injector,
 * against a real database. Before each test, rows() clears station ids 7500-7999, research ids
 * 7000-7999 and logins starting q75, then inserts the fixture. The fixture has stations 7501 and
 * 7502 with operations, taxon lists, a network and a point, plus results on 7501, 7502 and 7503.
 * 7503 has operations and results but no qualitometres row, and only the last-indices test uses
 * it. Each test reads the DAOs' outputs and checks which fixture ids come back.
 */
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.domain.input.{SearchIndicesInput, SearchTaxonsInput}
import fr.belrabex.daeau.quality.itf.{IndicesDao, QualitometerDao, SavedResearchDao, TaxonsDao}
import fr.belrabex.daeau.quality.model.{Indice, SavedResearch, SavedResearchFilters}
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}

/** Saved researches, taxons and results of the quality library through the DAOs that Guice creates; stations 7500-7999. */
class QualityResultsTest {
  /**
   * Looked up lazily, on first use inside a test.
   */
  private lazy val indices = TestSupport.injector.getInstance(classOf[IndicesDao])
  private lazy val taxons = TestSupport.injector.getInstance(classOf[TaxonsDao])
  private lazy val researches = TestSupport.injector.getInstance(classOf[SavedResearchDao])

  /**
   * 7501: operation 1 (2020, producer 1, determiner 10, campaign 7500) and operation 2 (2021,
   * producer 2, determiner 11). 7502: operation 1 with status 2, qualification 1, support '13' and
   * method 'M1'. 7503: four operations, the latest holding a NULL result. Research 7000 belongs to
   * q75other, a login that is never inserted into utilisateurs.
   */
  @BeforeEach
  def rows(): Unit = TestSupport.execute(
    Seq("qualitometres", "qualitometres_points_operations", "qualitometres_operations_resultats", "qualitometres_listes", "lien_qualito_reseaux", "qualitometres_points")
      .map(table => s"DELETE FROM $table WHERE codequalitometre BETWEEN 7500 AND 7999") ++ Seq(
      "DELETE FROM qualitometres_recherches WHERE id BETWEEN 7000 AND 7999",
      "DELETE FROM utilisateurs WHERE login LIKE 'q75%'",
      "INSERT INTO qualitometres (codequalitometre, codebss) VALUES (7501, 'Q7501'), (7502, 'Q7502')",
      """INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut, codeproducteur, codedeterminateur, statut,
           qualification, supportbiologique, protocolebiologique, codecampagne) VALUES
           (7501, 1, '2020-05-01', 1, 10, NULL, NULL, NULL, NULL, 7500), (7501, 2, '2021-05-01', 2, 11, NULL, NULL, NULL, NULL, NULL),
           (7502, 1, '2020-05-01', 1, 10, 2, 1, '13', 'M1', NULL),
           (7503, 1, '2019-03-01', NULL, NULL, NULL, NULL, NULL, NULL, NULL), (7503, 2, '2019-06-01', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
           (7503, 3, '2021-01-01', NULL, NULL, NULL, NULL, NULL, NULL, NULL), (7503, 4, '2018-01-01', NULL, NULL, NULL, NULL, NULL, NULL, NULL)""",
      """INSERT INTO qualitometres_listes (codequalitometre, codeoperation, codetaxon, denombrementa, denombrementb, denombrementp1) VALUES
           (7501, 1, 'T1', 5, NULL, 1), (7501, 1, 'T2', NULL, 3, NULL), (7501, 2, 'T1', 7, NULL, NULL), (7502, 1, 'T1', 1, NULL, NULL)""",
      "INSERT INTO lien_qualito_reseaux (codequalitometre, codereseau) VALUES (7501, 7505)",
      "INSERT INTO qualitometres_points (codequalitometre, identifiant) VALUES (7502, 'P7502')",
      """INSERT INTO qualitometres_operations_resultats (id, codequalitometre, codeoperation, codeparametre, resultat, calcule) VALUES
           (7501, 7501, 1, 1340, 1, false), (7502, 7501, 1, 1301, 2, true), (7503, 7501, 2, 1340, 3, false), (7504, 7502, 1, 1340, 4, false),
           (7510, 7503, 1, 1340, 1, false), (7511, 7503, 2, 1340, 2, false), (7512, 7503, 3, 1340, NULL, false), (7513, 7503, 4, 1301, 5, false)""",
      "INSERT INTO utilisateurs VALUES ('q75admin', '1'), ('q75user', '0')",
      """INSERT INTO qualitometres_recherches VALUES (7000, 'Q7 other', 1, '{"stations": [7501]}', 'q75other', 'q75other', now())"""): _*)

  @Test
  def savesResearches(): Unit = {
    val filter = SavedResearchFilters(Some(Seq(7501)), Some(Seq("1340")))
    // The test expects the id that follows fixture research 7000, and one row written.
    assertEquals((7001L, 1), researches.create(SavedResearch(None, "Q7 mine", Some(1), filter, Some("q75user"), None, None), "q75user"))
    // Has no owning user, which makes it the public research in the checks below.
    researches.create(SavedResearch(None, "Q7 public", None, filter, None, None, None), "q75admin")
    // Keeps only this test's research ids and sorts the titles, so other rows and DAO order do not
    // matter.
    def titles(rs: Seq[SavedResearch]) = rs.filter(_.id.exists(_ >= 7000)).map(_.title).sorted
    assertEquals(Seq("Q7 mine", "Q7 other", "Q7 public"), titles(researches.getAll()))
    // A plain user gets its own researches plus the public one, but not another user's.
    assertEquals(Seq("Q7 mine", "Q7 public"), titles(researches.getAllByUser("q75user")))
    // The admin (flag '1') sees every research; an unknown login sees only the public one.
    assertEquals(Seq("Q7 mine", "Q7 other", "Q7 public"), titles(researches.getAllByUser("q75admin")))
    assertEquals(Seq("Q7 public"), titles(researches.getAllByUser("q75unknown")))
    assertEquals(Some(filter), researches.get(7001).map(_.jsonFilter))
    assertEquals(Some(QualityFilter(Some(Seq(7501)), Some(Seq("1340")))), researches.getQualityFilter(7001))
    // The update is made by another login with stations None; the next lines check that both the
    // login and the empty stations are stored.
    assertEquals(1, researches.update(7001, SavedResearch(None, "Q7 renamed", Some(2), filter.copy(stations = None), Some("q75user"), None, None), "q75editor"))
    assertEquals(Some("Q7 renamed"), researches.getName(7001))
    assertEquals(Some((Some("q75editor"), None)), researches.get(7001).map(r => (r.updateLogin, r.jsonFilter.stations)))
    assertEquals(1, researches.delete(7001))
    assertEquals((None, None, None), (researches.get(7001), researches.getName(7001), researches.getQualityFilter(7001)))
  }

  /**
   * Only the stations are set, so every other filter is open.
   */
  private val allTaxons = SearchTaxonsInput(None, None, Some(Seq(7501, 7502)), None, None, None, None, None, None, None, None, None, None, None, None, None)
  /**
   * Reduces ultra-light rows to sorted (station, operation, taxon) triples; taxonCode.get expects
   * a code on every row.
   */
  private def found(filter: SearchTaxonsInput) = taxons.searchTaxonsUltraLight(filter).map(r => (r.stationId.toInt, r.operationId.toInt, r.taxonCode.get)).sorted

  @Test
  def searchesTaxonsFullLightAndUltraLight(): Unit = {
    val mine = allTaxons.copy(stations = Some(Seq(7501)))
    // Counts come back as Doubles, and a NULL count comes back as None.
    val full = taxons.searchTaxons(mine).map(r => (r.operationId, r.taxonCode.get, r.countA, r.countB, r.countP1)).sortBy(r => (r._1, r._2))
    assertEquals(Seq((1.0, "T1", Some(5.0), None, Some(1.0)), (1.0, "T2", None, Some(3.0), None), (2.0, "T1", Some(7.0), None, None)), full)
    assertEquals(Seq(2020, 2020, 2021), taxons.searchTaxonsLight(mine).flatMap(_.date.map(_.getYear)).sorted)
    assertEquals(Seq((7501, 1, "T1"), (7501, 1, "T2"), (7501, 2, "T1")), found(mine))
  }

  @Test // each filter of the taxon search
  def filtersTaxons(): Unit = {
    // All four list rows of 7501 and 7502.
    assertEquals(4, found(allTaxons).size)
    // The start is noon on the first of the year, which leaves only operation 2 of 7501.
    assertEquals(Seq((7501, 2, "T1")), found(allTaxons.copy(startDate = Some(new DateTime(2021, 1, 1, 12, 0)))))
    // An end at midnight on the day of the 2020 operations still keeps their three rows, so the
    // end bound includes that day.
    assertEquals(3, found(allTaxons.copy(endDate = Some(new DateTime(2020, 5, 1, 0, 0)))).size)
    assertEquals(Seq((7501, 1, "T2")), found(allTaxons.copy(taxons = Some(Seq("T2")))))
    // Phase 2 keeps the T2 row, the only one with count B; phase 5 filters nothing out, and an
    // empty phase list returns nothing.
    assertEquals(Seq((7501, 1, "T2")), found(allTaxons.copy(phases = Some(Seq(2)))))
    assertEquals(4, found(allTaxons.copy(phases = Some(Seq(5)))).size)
    assertEquals(Nil, found(allTaxons.copy(phases = Some(Nil))))
    assertEquals(Seq((7501, 2, "T1")), found(allTaxons.copy(producers = Some(Seq(2)))))
    assertEquals(Seq((7501, 2, "T1")), found(allTaxons.copy(excludedProducers = Some(Seq(1)))))
    assertEquals(Seq((7501, 2, "T1")), found(allTaxons.copy(determiners = Some(Seq(11)), operations = Some(Seq(2)))))
    // Network 7505 is linked only to 7501, so its three rows remain.
    assertEquals(3, found(allTaxons.copy(network = Some(7505))).size)
    assertEquals(Seq((7501, 1, "T1"), (7501, 1, "T2")), found(allTaxons.copy(campaign = Some(7500))))
    val rows7502 = Seq((7502, 1, "T1"))
    assertEquals(rows7502, found(allTaxons.copy(point = Some("P7502"))))
    // Each of these operation attributes is set only on 7502's operation.
    assertEquals(rows7502, found(allTaxons.copy(status = Some("2"), qualification = Some("1"), support = Some("13"), method = Some("M1"))))
  }

  /**
   * Every criterion is None.
   */
  private val noCriteria = SearchIndicesInput(None, None, None, None, None, None, None, None, None, None, None, None)

  @Test
  def searchesIndicesOfQualitometers(): Unit = {
    // searchIndices only covers the stations passed in, so 7503's results never appear, even with
    // no criteria.
    val stations = TestSupport.injector.getInstance(classOf[QualitometerDao]).getAll(Some(Seq(7501.0, 7502.0)))
    def search(criteria: SearchIndicesInput) = indices.searchIndices(criteria, stations).map(o => (o.qualitometer.id, o.result.indice.id.get)).sorted
    assertEquals(Seq((7501.0, 7501L), (7501.0, 7502L), (7501.0, 7503L), (7502.0, 7504L)), search(noCriteria))
    assertEquals(Seq((7502.0, 7504L)), indices.searchIndices(noCriteria, stations.filter(_.id == 7502)).map(o => (o.qualitometer.id, o.result.indice.id.get)))
    // Parameter 1340 is set on results 7501, 7503 and 7504.
    assertEquals(3, search(noCriteria.copy(parameter = Some(1340))).size)
    assertEquals(Seq((7501.0, 7502L)), search(noCriteria.copy(parameters = Some(Seq(1301)))))
    // Only operation 2 of 7501 is dated at or after this start.
    assertEquals(Seq((7501.0, 7503L)), search(noCriteria.copy(startDate = Some(new DateTime(2021, 1, 1, 0, 0)))))
    assertEquals(Seq((7501.0, 7503L)), search(noCriteria.copy(producers = Some(Seq(2)))))
    assertEquals(Seq((7502.0, 7504L)), search(noCriteria.copy(status = Some(2), qualification = Some(1), support = Some("13"), method = Some("M1"))))
    assertEquals(Seq((7501.0, 7502L)), search(noCriteria.copy(selectionResults = Some(Seq(1301)))))
    // Empty selection or producer lists give no result, unlike None.
    assertEquals(Nil, search(noCriteria.copy(selectionResults = Some(Nil))))
    assertEquals(Nil, search(noCriteria.copy(producers = Some(Nil))))
  }

  @Test
  def writesTheIndicesOfAnOperation(): Unit = {
    // Read after each write, because every indice write is expected to stamp the operation's
    // loginmaj.
    def loginOfOperation = TestSupport.column("SELECT loginmaj FROM qualitometres_points_operations WHERE codequalitometre = 7501 AND codeoperation = 1")
    def parameters = indices.getOperationIndices(7501, 1).flatMap(_.parameter).sorted
    assertEquals(Seq(1301.0, 1340.0), parameters)
    val indice = Indice(None, Some(7501), Some(1), None, Some(1350), Some("mg/L"), Some(5), None, None, None, Some("Q7"), None, Some(false), None)
    // The expected count is 2, and the next line shows the operation's login rewritten as well.
    assertEquals(2, indices.insertOperationIndice(indice, "q75insert"))
    assertEquals((Seq(1301.0, 1340.0, 1350.0), Seq("q75insert")), (parameters, loginOfOperation))
    assertEquals(2, indices.updateOperationIndice(indice.copy(result = Some(6)), "q75update"))
    val saved = indices.getOperationIndices(7501, 1).find(_.parameter.contains(1350)).get
    assertEquals((Some(6.0), Some("mg/L"), Seq("q75update")), (saved.result, saved.unit, loginOfOperation))
    assertEquals(2, indices.deleteOperationIndice(saved, "q75delete"))
    assertEquals((Seq(1301.0, 1340.0), Seq("q75delete")), (parameters, loginOfOperation))
    // Only rows marked calcule are removed: result 7501 (1340) is not, result 7502 (1301) is.
    assertEquals(0, indices.deleteOperationIndiceCalcule(7501, 1, 1340))
    assertEquals(1, indices.deleteOperationIndiceCalcule(7501, 1, 1301))
    assertEquals(2, indices.insertAllOperationIndices(Seq(indice, indice.copy(parameter = Some(1351))), "q75insert"))
    assertEquals(Seq(1340.0, 1350.0, 1351.0), parameters)
    assertEquals(3, indices.deleteAll(7501, 1))
    assertEquals(Nil, parameters)
    // an insert waits for the transaction of another one, so that each gets its own id
    val other = TestSupport.database.getConnection(false)
    try {
      indices.insertWC(indice, "q75insert")(other)
      val waiting = Future(indices.insertOperationIndice(indice, "q75insert"))(ExecutionContext.global)
      Thread.sleep(500)
      other.commit()
      Await.result(waiting, Duration(10, "s"))
    } finally other.close()
    // The two inserts must have received different ids.
    assertEquals(Seq("2"), TestSupport.column("SELECT count(DISTINCT id) FROM qualitometres_operations_resultats WHERE codequalitometre = 7501 AND codeoperation = 1"))
  }

  @Test
  def readsTheLastIndicesAndTheLastYearIndices(): Unit = {
    // Station 7503 has no qualitometres row; only its operations and results are used.
    val station = QualityFilter(Some(Seq(7503)), None)
    def ids(found: Seq[Indice]) = found.flatMap(_.id).sorted
    // One row per parameter is expected: for 1340, result 7512 of the latest operation is NULL and
    // skipped, so 7511 comes back; for 1301, 7513 is the only one.
    assertEquals(Seq(7511L, 7513L), ids(indices.getLastIndices(station)))
    // 7513 (2018) drops out with no parameter filter, yet it returns once the filter keeps only
    // 1301, so the year taken depends on the rows left after filtering.
    assertEquals(Seq(7511L), ids(indices.getLastYearIndices(station)))
    assertEquals(Seq(7513L), ids(indices.getLastYearIndices(station.copy(parameters = Some(Seq("1301"))))))
    assertEquals((Nil, Nil), (indices.getLastIndices(station.copy(parameters = Some(Nil))), indices.getLastYearIndices(station.copy(stations = Some(Nil)))))
  }
}
