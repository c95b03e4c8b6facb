/*
 * JUnit tests of the qualitometer DAO that TestSupport's Guice injector provides, run against a
 * real database. Before each test, rows() deletes every fixture row (station ids 7000-7499, logins
 * starting q7, codes starting Q7) and inserts the same three stations, their communes,
 * contributor, network, operations, campaign and users. Each test then calls DAO methods and
 * compares the results with those fixture facts. The ids helper narrows results to the fixture's
 * id range, so other rows in the shared database do not change the outcome. The write test adds
 * rows of its own and deletes them again through the DAO.
 */
import anorm.SqlParser.get
import anorm._
import fr.belrabex.daeau.campaign.domain.input.{CampaignStationInput, QualityCampaignInput}
import fr.belrabex.daeau.quality.anorms.AnormQualitometerDao
import fr.belrabex.daeau.quality.domain.{QualitometerLinks, QualitometerWithLinks}
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.daeau.quality.model.{QualitometerCode, QualitometerGeo}
import fr.belrabex.daeau.station.domain.input.GetAllQueryParams
import fr.belrabex.daeau.station.links.contributor.StationContributor
import fr.belrabex.daeau.station.links.network.StationNetwork
import fr.belrabex.utils.ParserUtil._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json

import scala.language.reflectiveCalls

/** Qualitometer jobs of the quality library through the DAO that Guice creates; stations 7000-7499. */
class QualityJobsTest {
  /**
   * Looked up on first use, so building the test instance does not touch the injector.
   */
  private lazy val dao = TestSupport.injector.getInstance(classOf[QualitometerDao])
  /**
   * Takes any row type with a Double id through a structural type, which is why reflectiveCalls is
   * imported. It keeps only fixture ids and sorts them, so neither foreign rows nor DAO ordering
   * affect the assertions: Seq(7002.0, 12.0, 7001.0) gives Seq(7001, 7002).
   */
  private def ids(rows: Seq[{ def id: Double }]): Seq[Int] = rows.map(_.id.toInt).filter(id => id >= 7000 && id < 7500).sorted
  /**
   * Every link list is None except contributors and networks, and the station id is 0; updateLinks
   * below copies the real id in before the call.
   */
  private def links(contributors: Option[Seq[StationContributor]], networks: Option[Seq[StationNetwork]]) =
    QualitometerLinks(0, None, contributors, None, None, networks, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None)

  /**
   * Deletes before inserting, so leftovers from an earlier failed run cannot clash with the
   * inserts. Fixture: 7001 has BSS Q7BSS1, commune Q7001, coordinates, ongoing contributor
   * reference Q7REF1, network 7005 and two operations. 7002 has no coordinates and only an ended
   * reference Q7OLD2. 7003 has only its BSS code. Users: q7admin has the flag '1', q7none has
   * QUALITO_FORBIDEN, q7all has QUALITO_ALL, and q7own has an unrelated right plus station 7002.
   */
  @BeforeEach
  def rows(): Unit = TestSupport.execute(
    Seq("qualitometres", "lien_qualito_intervenants", "lien_qualito_reseaux", "qualitometres_points_operations", "qualitometres_operations_resultats")
      .map(table => s"DELETE FROM $table WHERE codequalitometre BETWEEN 7000 AND 7499") ++ Seq(
      "DELETE FROM campagnes_sites WHERE codecampagne = 7000",
      "DELETE FROM intervenants WHERE codeintervenant = 7000",
      "DELETE FROM communes WHERE codecommune LIKE 'Q70%'",
      "DELETE FROM utilisateurs WHERE login LIKE 'q7%'",
      "DELETE FROM utilisateurs_habilitations WHERE login LIKE 'q7%'",
      "DELETE FROM utilisateurs_stations WHERE login LIKE 'q7%'",
      "DELETE FROM lien_stations WHERE idstation LIKE 'Q7%'",
      "INSERT INTO communes VALUES ('Q7001', 'Saint-Étienne-Q7'), ('Q7002', 'Lyon-Q7')",
      """INSERT INTO qualitometres (codequalitometre, codebss, nom, codecommune, type_qualitometre, codebassinversant, x, y, typeprojection)
         VALUES (7001, 'Q7BSS1', 'Source amont', 'Q7001', 7001, 7001, 1.5, 2.5, 26), (7002, 'Q7BSS2', 'Rivière aval', 'Q7002', 7002, 7002, NULL, NULL, NULL),
                (7003, '00000007003_A', NULL, NULL, NULL, NULL, NULL, NULL, NULL)""",
      "INSERT INTO intervenants (codeintervenant, nom) VALUES (7000, 'Facebook')",
      "INSERT INTO lien_qualito_intervenants VALUES (7001, 7000, 'Q7REF1', NULL, NULL), (7002, 7000, 'Q7OLD2', '2000-01-01', '2001-01-01')",
      "INSERT INTO lien_qualito_reseaux VALUES (7001, 7005, NULL, NULL)",
      "INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut) VALUES (7001, 1, '2020-01-01'), (7001, 2, '2021-06-01')",
      "INSERT INTO campagnes_sites VALUES (7000, 7001), (7000, 7002)",
      "INSERT INTO utilisateurs VALUES ('q7admin', '1'), ('q7none', '0'), ('q7all', '0'), ('q7own', NULL)",
      "INSERT INTO utilisateurs_habilitations VALUES ('q7none', 'QUALITO_FORBIDEN'), ('q7all', 'QUALITO_ALL'), ('q7own', 'OTHER')",
      "INSERT INTO utilisateurs_stations VALUES ('q7own', 'QUALITO', '7002', 'SINGLE')"): _*)

  @Test
  def readsAQualitometerByIdBssCodeOrInternalReference(): Unit = {
    // 7499 lies in the cleaned range with no row inserted, so get must return None instead of
    // failing.
    assertEquals(Some("Source amont"), dao.get(7001).flatMap(_.name))
    assertEquals(None, dao.get(7499))
    // The String overload is expected to match a BSS code here and a contributor's internal
    // reference on the next line.
    assertEquals(Some(7002.0), dao.get("Q7BSS2").map(_.id))
    assertEquals(Some(7001.0), dao.get("Q7REF1").map(_.id))
    val withLinks = dao.getWithLinks(7001).get
    assertEquals((Some(7001.0), Some(Seq(StationNetwork(Some(7005), None, None)))), (withLinks.id, withLinks.link_networks))
    assertEquals(Some(Seq("Q7REF1")), dao.getWithLinks("Q7BSS1").get.link_contributors.map(_.flatMap(_.internalReference)))
    // findStation is given an internal reference first and a BSS code second; either one alone
    // finds the station when the other matches nothing.
    assertEquals(Some(7001.0), dao.findStation("Q7REF1", "none").map(_.id))
    assertEquals(Some(7002.0), dao.findStation("none", "Q7BSS2").map(_.id))
    // '7003-A' is expected to find the row whose stored BSS code is '00000007003_A'.
    assertEquals(Some(7003.0), dao.findStation("none", "7003-A").map(_.id))
  }

  @Test
  def insertsUpdatesAndDeletesAQualitometerWithItsLinks(): Unit = {
    // Read before the insert, because the test expects the new row to get the current maximum id
    // plus one.
    val expectedId = TestSupport.column("SELECT max(codequalitometre) + 1 FROM qualitometres").head.toDouble
    val contributor = StationContributor(Some(7000), Some("Q7REF9"), None, None)
    // A copy of 7002 keeps its commune Q7002 and adds a declaration commune; its code deliberately
    // contains a space.
    val q = dao.get(7002).get.copy(code = Some("Q7 NEW"), declarationTownCode = Some("Q7001"))
    assertEquals(Some((3, expectedId)), dao.insert(QualitometerWithLinks(q, links(Some(Seq(contributor)), Some(Seq(StationNetwork(Some(7006), None, None)))))))
    val id = expectedId.toInt
    // Reads one SQL expression of the new row as strings; concat_ws joins the listed columns and
    // skips nulls.
    def column(c: String) = TestSupport.column(s"SELECT $c FROM qualitometres WHERE codequalitometre = $id")
    // 'Q7 NEW' is expected back as 'Q7NEW', so the insert strips the space from the code.
    assertEquals(Seq("Q7NEW Q7002 Q7001"), column("concat_ws(' ', codebss, codecommune, codecommunedeclaration)"))

    val saved = dao.getWithLinks(id).get
    // link_networks Some(Nil) clears the networks, while link_contributors None leaves the
    // contributors untouched, as the next assertion checks.
    assertEquals(1, dao.update(saved.copy(name = Some("Renamed"), link_networks = Some(Nil), link_contributors = None)))
    val updated = dao.getWithLinks(id).get
    assertEquals((Some("Renamed"), Some(Nil), Some(Seq(contributor))), (updated.name, updated.link_networks, updated.link_contributors))
    // Replaces the contributors with two entries; networks None. The expected count is 2.
    assertEquals(2, dao.updateLinks(links(Some(Seq(contributor, contributor.copy(internalReference = Some("Q7REF8")))), None).copy(idStation = id)))

    // Each of these writes stamps loginmaj, and each later one overwrites the earlier login, so
    // every check reads the latest one.
    assertEquals(1, dao.updateContact("q7contact", id, Some(12)))
    assertEquals(Seq("12 q7contact"), column("concat_ws(' ', codecontact, loginmaj)"))
    assertEquals(1, dao.updateLocalisation("q7geo", id, 3.5, 4.5, 26))
    assertEquals(Seq("3.5 4.5 26 q7geo"), column("concat_ws(' ', x, y, typeprojection, loginmaj)"))
    assertEquals(1, dao.updateQualitometerDate(id, "q7date"))
    // Taken from the injector as the concrete class to call setExecutionId.
    assertEquals(1, TestSupport.injector.getInstance(classOf[AnormQualitometerDao]).setExecutionId(id, 77))
    assertEquals(Seq("q7date 77"), column("concat_ws(' ', loginmaj, jobexecutionid)"))

    // Adds rows that point at the new station: a result, a station link keyed by its BSS code
    // 'Q7NEW', and a user-station row holding the id as text.
    TestSupport.execute(s"INSERT INTO qualitometres_operations_resultats (id, codequalitometre) VALUES (7000, $id)",
      "INSERT INTO lien_stations VALUES ('Q7NEW', 3, 'X', 1)", s"INSERT INTO utilisateurs_stations VALUES ('q7own', 'QUALITO', '$id', 'SINGLE')")
    assertEquals(1, dao.delete(id, dao.get(id).get))
    // The five counts must add up to 0, so delete removed the station and its rows in every one of
    // these tables.
    assertEquals(Seq("0"), TestSupport.column(s"""SELECT (SELECT count(*) FROM qualitometres WHERE codequalitometre = $id)
      + (SELECT count(*) FROM qualitometres_operations_resultats WHERE codequalitometre = $id) + (SELECT count(*) FROM lien_qualito_intervenants WHERE codequalitometre = $id)
      + (SELECT count(*) FROM lien_stations WHERE idstation = 'Q7NEW') + (SELECT count(*) FROM utilisateurs_stations WHERE identifiant = '$id')"""))
  }

  @Test
  def listsQualitometers(): Unit = {
    // None lists every station, while Some(Nil) lists none; an empty filter does not mean 'all'.
    assertEquals(Seq(7001, 7002), ids(dao.getAll(Some(Seq(7001.0, 7002.0)))))
    assertEquals(Seq(7001, 7002, 7003), ids(dao.getAll()))
    assertEquals(Nil, dao.getAll(Some(Nil)))
    // Goes through campagnes_sites, where campaign 7000 holds 7001 and 7002.
    assertEquals(Seq(7001, 7002), ids(dao.getAllByCampaign(7000)))
    assertEquals(Seq(7002), ids(dao.getByWaterShed(7002)))
    assertEquals(Seq(7001, 7002, 7003), dao.getIds().map(_.toInt).filter(id => id >= 7000 && id < 7500).sorted)
    assertTrue(dao.getAllTypes().contains(7001.0))
    assertEquals(Some("Q7BSS1"), dao.getBSSCode(7001))
    // The station is found from the BSS code embedded in the file name.
    assertEquals(Some(7001.0), dao.getQualitometerIdByFileName("export_Q7BSS1_2020.csv"))
    assertEquals((Some("Q7REF1"), Some("Q7REF1")), (dao.getInternalReference(7001), dao.getInternalReferenceByIntervenant(7001, 7000)))
    // 7002's only reference, Q7OLD2, belongs to an ended contributor link, and it is still listed.
    assertTrue(dao.getAllOldOrNewBssCodes().contains(QualitometerCode(7002, Some("Q7OLD2"))))
    assertTrue(dao.getAllCodes().contains(QualitometerCode(7001, Some("Q7BSS1"))))
    assertEquals(Seq(QualitometerGeo(7001, Some(1.5), Some(2.5), Some(26))), dao.getAllWithGeoOutputByIds(Some(Seq(7001))))
    // Stations without coordinates are still returned, with every geo field None.
    assertTrue(TestSupport.injector.getInstance(classOf[AnormQualitometerDao]).getAllWithGeoOutput().contains(QualitometerGeo(7002, None, None, None)))
    assertEquals(Seq(Some("Saint-Étienne-Q7")), dao.getAllEDILABO(Some(Seq(7001))).map(_.townName))
    assertEquals(Seq(7002), ids(dao.getCodesFromCity("Q7002")))
    assertEquals(Seq(7001), ids(dao.getAllLight(Some(Seq(7001)))))
    assertEquals(Seq(Some(Seq(StationNetwork(Some(7005), None, None)))),
      TestSupport.injector.getInstance(classOf[AnormQualitometerDao]).getAllWithLinks(Some(Seq(7001))).map(_.link_networks))
    // 7001's start and end come from its two operations, 2020 and 2021, and its count is 2. 7002
    // has no operations, so all three fields are None, not 0.
    val stats = dao.getAllWithStats(Some(Seq(7001, 7002))).map(s => (s.id, s.startDate.map(_.getYear), s.endDate.map(_.getYear), s.operationCount))
    assertEquals(Seq((7001.0, Some(2020), Some(2021), Some(2L)), (7002.0, None, None, None)), stats.sortBy(_._1))
    val specific = dao.getListSpecific(Some(Seq(7001, 7002))).map(s => (s.id, s.operationCount, s.internalReferences))
    assertEquals(Seq((7001.0, Some(2L), Some("Q7REF1")), (7002.0, None, None)), specific.sortBy(_._1))
  }

  @Test // the search (commune or station name folded, BSS code, id), the limit and the allowed stations
  def searchesQualitometers(): Unit = {
    // Builds query params holding just the search text and an optional limit.
    def search(text: String, limit: Option[Int] = None) = Some(GetAllQueryParams(Some(text), limit))
    // The commune name 'Saint-Étienne-Q7' matches lowercase text without the accent, so the search
    // folds both case and accents.
    assertEquals(Seq(7001), ids(dao.getAllLightWithParams(search("saint-etienne"))))
    assertEquals(Seq(7002), ids(dao.getAllLightWithParams(search("RIVIERE"))))
    // 'q7bss' matches both BSS codes, and limit 1 leaves only 7001.
    assertEquals(Seq(7001), ids(dao.getAllLightWithParams(search("q7bss", Some(1)), Some(Seq(7001, 7002)))))
    // An empty list of allowed stations gives no result, even when the text matches.
    assertEquals(Nil, dao.getAllLightWithParams(search("q7bss"), Some(Nil)))
    // The id text finds 7001 and brings its operation count and its contributors' references.
    val found = dao.getAllWithStatsWithParams(search("7001"))
    assertEquals(Seq((7001.0, Some(2L), Seq("Q7REF1"))), found.map(o => (o.qualitometer.id, o.qualitometer.operationCount, o.contributors.flatMap(_.internalReference))))
    assertEquals(Seq(7002), ids(dao.getAllWithStatsWithParams(None, Some(Seq(7002))).map(_.qualitometer)))
  }

  /**
   * Only utilisateurs_stations limits q7own; its right 'OTHER' grants nothing more, so it sees
   * just 7002.
   */
  @Test // an admin or a QUALITO_ALL user sees every station, QUALITO_FORBIDEN none, the others their own
  def listsTheQualitometersOfAUser(): Unit = {
    assertEquals(Seq(7001, 7002, 7003), ids(dao.getAll("q7admin")))
    assertEquals(Seq(7001, 7002, 7003), ids(dao.getAll("q7all")))
    assertEquals(Nil, dao.getAll("q7none"))
    assertEquals(Seq(7002), ids(dao.getAll("q7own")))
  }

  @Test
  def readsAndWritesTheQualityCampaignInput(): Unit = {
    // The dates are epoch milliseconds; stations and parameters are nested objects.
    val json = Json.obj("name" -> "Q7", "updateDate" -> 1577836800000L, "stations" -> Json.arr(Json.obj("id" -> 7001)),
      "parameters" -> Json.arr(Json.obj("code" -> "1340")), "plannings" -> Json.arr(Json.obj("startDate" -> 1577836800000L, "endDate" -> 1580515200000L)))
    val campaign = json.as[QualityCampaignInput]
    assertEquals((Some("Q7"), Seq(CampaignStationInput(7001)), Some(1577836800000L)), (campaign.name, campaign.stations, campaign.updateDate.map(_.getMillis)))
    // Writing the campaign to JSON and reading it back must give an equal value.
    assertEquals(campaign, Json.toJson(campaign).as[QualityCampaignInput])
    // updateRead takes an object with the id and the campaign, and gives the id as a Double.
    assertEquals((3.0, campaign), Json.obj("id" -> 3, "campaign" -> json).as(QualityCampaignInput.updateRead))
    // The name alone does not validate, so at least one of the other fields is required.
    assertTrue(Json.obj("name" -> "Q7").validate[QualityCampaignInput].isError)
  }

  @Test
  def readsArrayColumns(): Unit = {
    // Checks the array column conversions in scope from the imports: int[] and text[] become Some
    // of Seq, and a NULL array becomes None.
    val row = TestSupport.database.withConnection { implicit c =>
      SQL"SELECT ARRAY[1, 2] AS ints, ARRAY['a', 'b'] AS texts, NULL::int[] AS nothing"
        .as((get[Option[Seq[Int]]]("ints") ~ get[Option[Seq[String]]]("texts") ~ get[Option[Seq[Int]]]("nothing")).single)
    }
    assertEquals(new ~(new ~(Some(Seq(1, 2)), Some(Seq("a", "b"))), None), row)
  }
}
