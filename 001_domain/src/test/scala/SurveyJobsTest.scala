/*
 * Tests the survey jobs through the referential module's routes against one fixture that seed
 * rebuilds before every test. The fixture has two surveys, two exploitations with the same
 * administrator, three declarations, two points with a reservoir, a culture, forecast usages and
 * volumes, and a pump with a counter and readings. The tests cover reads, summaries and
 * statistics, creation, update, duplication and deletion, declaration checks, and computed volumes
 * and consumption. Stored results are read back with rows, which returns one string per row of a
 * single column.
 */
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}

/** Survey jobs through the referential module's routes; rows 4000-4999. */
class SurveyJobsTest {
  import SurveyJobsTest._

  /**
   * Tests write to the fixture (for example by deleting survey 4001), so it is rebuilt before each
   * test.
   */
  @BeforeEach
  def reset(): Unit = seed()

  @Test
  def readsSurveys(): Unit = {
    assertEquals("SJ survey", (call(AGRI_SURVEY_READ, Json.obj("id" -> 4001)) \ "name").as[String])
    assertEquals(Seq("v1"), (call(AGRI_SURVEY_READ, Json.obj("id" -> 4001)) \ "linkParams" \\ "value").map(_.as[String]))
    assertEquals(404, (call(AGRI_SURVEY_READ, Json.obj("id" -> 4999)) \ "error").as[Int])
    assertTrue(call(AGRI_SURVEYS_ALL_READ, Json.obj()).as[Seq[JsValue]].exists(s => (s \ "idSurvey").as[Int] == 4001))
    // As sj-farmer, survey 4001 has declarations 4001 (step 4) and 4003 (step 1). Only 4001 counts
    // as completed, and both belong to exploitations that sj-farmer administers.
    val stats = ofSurvey(call(AGRI_SURVEYS_STATS_READ, Json.obj(), "sj-farmer"))
    assertEquals((2, 1, 2), ((stats \ "nbDeclarations").as[Int], (stats \ "nbDeclarationsCompleted").as[Int], (stats \ "nbUserDeclarations").as[Int]))
    // Declaration 4002 belongs to survey 4002, so only 4001 and 4003 are listed.
    assertEquals(Seq(4001, 4003), (ofSurvey(call(AGRI_SURVEYS_SUMMARY_READ, Json.obj())) \ "declarationsIds").as[Seq[Int]])
  }

  @Test
  def createsUpdatesAndDeletesSurveys(): Unit = {
    val survey = Json.obj("idSurvey" -> 0, "name" -> "SJ created", "year" -> 2026, "surveyType" -> 1)
    // The idSurvey of 0 in the body is not kept; the reply carries the id the survey was created
    // under.
    val id = (call(AGRI_SURVEY_CREATE, Json.obj("user" -> "u", "survey" -> survey)) \ "id").as[Int]
    val update = Json.obj("user" -> "u", "id" -> id, "survey" -> (survey ++ Json.obj("name" -> "SJ renamed", "linkParams" -> Json.arr(Json.obj("parameter" -> "a", "value" -> "1")))))
    // 2 = the survey row plus its one link parameter.
    assertEquals(2, (call(AGRI_SURVEY_UPDATE, update) \ "update").as[Int])
    // The stored login is the caller admin, not the body's user "u".
    assertEquals(Seq("SJ renamed|admin"), rows(s"select libelle || '|' || loginmaj from agri_enquetes where id = $id"))
    val params = Json.obj("user" -> "u", "id" -> id, "params" -> Json.arr(Json.obj("parameter" -> "b"), Json.obj("parameter" -> "c", "value" -> "3")))
    assertEquals(2, (call(AGRI_SURVEY_PARAMS_UPDATE, params) \ "update").as[Int])
    // The parameter list is replaced: "a" from the update above is gone and only "b" and "c"
    // remain.
    assertEquals(Seq("b", "c"), rows(s"select parametre from agri_enquetes_parametres where idenquete = $id order by 1"))
    val remove = Json.obj("user" -> "u", "id" -> -1, "survey" -> (survey ++ Json.obj("idSurvey" -> id)))
    // An id of -1 sends the update down the delete path, and its count is reported under "delete".
    assertEquals(3, (call(AGRI_SURVEY_UPDATE, remove) \ "delete").as[Int])
    assertEquals(Nil, rows(s"select id from agri_enquetes where id = $id"))
    // deleteSurvey clears the survey's dependent rows: declarations, points, usages, volumes, parameters, PAR links, events
    execute("insert into evenements_agri_enquetes(idenquete, numero) values (4001, 2)")
    // The fixture's rows for survey 4001 add up to 13: 1 survey, 1 parameter, 2 declarations, 2
    // declared points, 3 usages, 1 period, 1 volume, 1 PAR link and the event just inserted.
    assertEquals(13, (call(AGRI_SURVEY_DELETE, Json.obj("id" -> 4001)) \ "delete").as[Int])
    assertEquals(Nil, rows("select enqueteid from agri_prel_usages_previ where enqueteid = 4001 union all select idenquete from evenements_agri_enquetes where idenquete = 4001"))
  }

  @Test
  def duplicatesSurvey(): Unit = {
    val reply = call(AGRI_SURVEY_DUPLICATE, Json.obj("idSurvey" -> 4001, "name" -> "SJ copy", "year" -> 2026))
    val id = (reply \ "newIdSurvey").as[Int]
    // 2 = the new survey plus its copied parameter p1.
    assertEquals(2, (reply \ "insert").as[Int])
    // The copy keeps the survey type (1) and parameter p1, but takes the new name and year.
    assertEquals(Seq("SJ copy|2026|1|p1"), rows(s"select libelle || '|' || annee || '|' || typeenquete || '|' || parametre from agri_enquetes e join agri_enquetes_parametres p on p.idenquete = e.id where e.id = $id"))
    assertEquals(404, (call(AGRI_SURVEY_DUPLICATE, Json.obj("idSurvey" -> 4999)) \ "error").as[Int])
  }

  @Test
  def changesAndRemovesExploitationAdmin(): Unit = {
    // The body's user becomes the exploitation's administrator.
    assertEquals(1, (call(AGRI_SURVEY_ADMIN_EXPLOITATION_UPDATE, Json.obj("user" -> "sj-other", "id" -> 4002)) \ "update").as[Int])
    assertEquals(Seq("sj-other"), rows("select loginadministrateur from agri_exploitations where codeexploitation = 4002"))
    // Deleting as someone who is not the current administrator removes nothing.
    assertEquals(0, (call(AGRI_SURVEY_ADMIN_EXPLOITATION_DELETE, Json.obj("user" -> "sj-farmer", "id" -> 4002)) \ "delete").as[Int])
    assertEquals(1, (call(AGRI_SURVEY_ADMIN_EXPLOITATION_DELETE, Json.obj("user" -> "sj-other", "id" -> 4002)) \ "delete").as[Int])
    assertEquals(Seq(null), rows("select loginadministrateur from agri_exploitations where codeexploitation = 4002"))
  }

  @Test
  def breaksDownRequestedVolumes(): Unit = {
    val rowsOut = call(AGRI_SURVEY_BREAKDOWN_READ, Json.obj("id" -> 4001)).as[Seq[JsValue]]
    assertEquals(1, rowsOut.size)
    // Both the unit and the sub-unit come from point 4001, and the capacity of 500 is its
    // reservoir R1.
    assertEquals(("UGE4001", "SUGE4002", 100d, 500d), ((rowsOut.head \ "idUge").as[String], (rowsOut.head \ "idSubUge").as[String],
      (rowsOut.head \ "requestedVolume").as[Double], (rowsOut.head \ "capacity").as[Double]))
  }

  @Test
  def forecastsBySurveysAndByUnit(): Unit = {
    val bySurvey = call(AGRI_SURVEY_FORECAST_READ, Json.obj("ids" -> Json.arr(4001))).as[Seq[JsValue]]
    assertEquals(Seq("PT4001", "PT4002"), bySurvey.map(r => (r \ "id").as[String]).sorted)
    val first = bySurvey.find(r => (r \ "id").as[String] == "PT4001").get
    // Point 4001 also has usage 4002 with 40, which is not added to the annual demand of 100.
    assertEquals((100d, "4001 : 100.00"), ((first \ "annualDemandVolume").as[Double], (first \ "volumeDistribution").as[String]))
    assertEquals(2, call(AGRI_SURVEY_FORECAST_UGE_READ, Json.obj("idUge" -> 4002, "year" -> 2024)).as[Seq[JsValue]].size)
    // The same unit has no forecast for 2023.
    assertEquals(0, call(AGRI_SURVEY_FORECAST_UGE_READ, Json.obj("idUge" -> 4002, "year" -> 2023)).as[Seq[JsValue]].size)
  }

  @Test
  def exportsActualUseAndConsumption(): Unit = {
    val use = call(AGRI_SURVEY_ACTUAL_USE_READ, Json.obj("id" -> 4001)).as[Seq[JsValue]]
    // The only row is usage 4002, the one flagged as current year, and it is reported for 2023,
    // one year before the survey's 2024.
    assertEquals(Seq(("Irrigation test", 2023, 40d, 500d, "POMPE")), use.map(r => ((r \ "usage").as[String], (r \ "year").as[Int],
      (r \ "realVolume").as[Double], (r \ "capacity").as[Double], (r \ "pumps").as[String])))
    val consumption = call(AGRI_SURVEY_ACTUAL_CONSUMPTION_READ, Json.obj("id" -> 4001)).as[Seq[JsValue]]
    // Counter CPT goes from 1200 to 1500 with a reading coefficient of 10, so (1500 - 1200) × 10 =
    // 3000, and the repartition row assigns it 100 %.
    assertEquals(Seq(("CPT", "Index :1200/1500", 3000d, "100 %")), consumption.map(r => ((r \ "counter").as[String],
      (r \ "indexOrVolume").as[String], (r \ "volume").as[Double], (r \ "counterDistribution").as[String])))
  }

  @Test
  def exportsFullSurveyData(): Unit = {
    val export = call(AGRI_SURVEY_EXPORT_FULL_READ, Json.obj("id" -> 4001)).as[Seq[JsValue]]
    // Declaration 4001, at step 4, shows 100 %, and 4003, at step 1, shows 25 %. Both farms are
    // managed by intervenant Dupont.
    assertEquals(Seq((4001, "EXP4001", "Dupont", "100 %"), (4003, "EXP4002", "Dupont", "25 %")), export.map(r => ((r \ "idDeclaration").as[Int],
      (r \ "codification").as[String], (r \ "name").as[String], (r \ "advancement").as[String])))
  }

  @Test
  def controlsDeclarations(): Unit = {
    // Builds a map from each exploitation to its error codes; an exploitation missing from the
    // reply is missing from the map.
    def control(body: JsValue) = call(AGRI_SURVEY_DECLARATIONS_CONTROL, body).as[Seq[JsValue]]
      .map(r => (r \ "idExploitation").as[Int] -> (r \ "errors").as[Seq[String]]).toMap
    val all = Json.obj("idSurvey" -> 4001, "idExploitations" -> Json.arr(), "year" -> 2024)
    // An empty idExploitations list checks every declaration of the survey. Exploitation 4002 is
    // at step 1, and its usage 4003 has no annual volume.
    assertEquals(Map(4001 -> Nil, 4002 -> Seq("notCompleted", "usageWithoutVolume:4003")), control(all))
    // Moving usage 4003 to 2023 removes it from the 2024 check, so point 4002 now has no usage.
    execute("update agri_prel_usages_previ set anneedemande = 2023 where idusageprevi = 4003")
    // Only the listed exploitations are checked, and 4999 has no declaration at all.
    assertEquals(Map(4002 -> Seq("notCompleted", "pointWithoutUsage:4002"), 4999 -> Seq("noDeclaration")),
      control(all ++ Json.obj("idExploitations" -> Json.arr(4002, 4999))))
    execute("update agri_declarations set datevalidation = now() where id = 4001")
    // Once declaration 4001 is validated it is skipped, even though it has no errors.
    assertEquals(Set(4002), control(all).keySet)
    // forceCheck puts the validated declaration back into the check.
    assertEquals(Set(4001, 4002), control(all ++ Json.obj("forceCheck" -> true)).keySet)
  }

  @Test
  def recalculatesForecastVolumesWithEvent(): Unit = {
    assertEquals(1, (call(AGRI_SURVEY_VOLUMES_PREVI_CALCULATE, Json.obj("id" -> 4001), "sj-agent") \ "update").as[Int])
    // need of culture 4001: 1500 per hectare x 2.5 ha x 2 rotations; the usage without culture keeps its volume
    assertEquals(Seq("4001 7500", "4003 null"), rows("select idusageprevi || ' ' || coalesce(volumedemandeannuel::text, 'null') from agri_prel_usages_previ where idusage = 7 and enqueteid = 4001 order by 1"))
    // The recalculation logs one event, numbered 1, under the caller's login.
    assertEquals(Seq("1 sj-agent"), rows("select numero || ' ' || loginmaj from evenements_agri_enquetes where idenquete = 4001"))
  }

  @Test
  def validatesAuthorizedVolumes(): Unit = {
    assertEquals(1, (call(AGRI_SURVEY_AUTHORIZED_VOLUMES_VALIDATE, Json.obj("id" -> 4001, "user" -> "x"), "sj-agent") \ "update").as[Int])
    // The attributed volumes 80 and 20 become the authorized ones, signed by the caller and not by
    // the body's user "x".
    assertEquals(Seq("80 20 sj-agent"), rows("select volumeautorise || ' ' || volumeautorisetiage || ' ' || loginautorisation from agri_prel_volumes where idenquete = 4001"))
    // The event goes to PAR 4001, which is linked to survey 4001, and its text includes the survey
    // name.
    assertEquals(Seq("Validation des volumes attribués en autorisés (SJ survey) sj-agent"), rows("select commentaires || ' ' || loginmaj from evenements_agri_pars where idpar = 4001"))
  }

  @Test
  def computesExploitationConsumptionByPoint(): Unit = {
    val body = Json.obj("idSurvey" -> 4001, "idExploitation" -> 4001)
    // counter 4102 on pump 4101: readings 1200 (March), 1250 (1 June), 1500 (August), coefficient 10; low water 1 June-30 September,
    // stored in a leap year and applied to 2023; the total spans the whole year, from a January reading of 1100
    execute("insert into mat_chroniques(idmateriel, typemateriel, typemesure, datemesure, mesure) values (4102, 'divers', 2, '2023-01-10', 1100)")
    // Total = (1500 - 1100) × 10 = 4000. Low water uses the 1 June reading 1250 and the August
    // reading 1500, so (1500 - 1250) × 10 = 2500.
    assertEquals(Json.arr(Json.obj("idInstallation" -> 4001, "total" -> 4000, "lowWater" -> 2500)), call(AGRI_SURVEY_EXPLOITATION_CONSUMPTION_READ, body))
    // a pump removed in the declaration takes its counters with it
    execute("insert into agri_declarations_mat_maj(enqueteid, codeexploitation, codeinstallation, idmateriel, mode) values (4001, 4001, 4001, 4101, 'd')")
    // A pump marked "d" in the declaration leaves the point with a total of 0.
    assertEquals(0d, (call(AGRI_SURVEY_EXPLOITATION_CONSUMPTION_READ, body) \ 0 \ "total").as[Double])
  }
}

object SurveyJobsTest {
  /**
   * Helpers that send to the referential module, by default as admin, and run raw SQL through
   * TestSupport.
   */
  def call(key: String, body: JsValue, user: String = "admin"): JsValue = TestSupport.call(TestSupport.referential, key, body, user)
  def rows(query: String): Seq[String] = TestSupport.column(query)
  def execute(statements: String*): Unit = TestSupport.execute(statements: _*)
  /**
   * Picks survey 4001's entry from a list reply; get fails the test if that entry is missing.
   */
  def ofSurvey(surveys: JsValue): JsValue = surveys.as[Seq[JsValue]].find(s => (s \ "idSurvey").as[Int] == 4001).get

  /**
   * Pairs of table and id column; seed clears the values 4000-4999 in each of them.
   */
  private val ranges = Seq("agri_enquetes" -> "id", "agri_enquetes_parametres" -> "idenquete", "agri_declarations" -> "id",
    "agri_declarations_pt_prel" -> "enqueteid", "agri_declarations_intervenants_maj" -> "enqueteid", "agri_declarations_mat_maj" -> "enqueteid",
    "agri_exploitations" -> "codeexploitation", "intervenants" -> "codeintervenant", "aep_installations" -> "codeinstallation",
    "aep_uge" -> "codeuge", "agri_prel" -> "codeinstallation", "agri_prel_reservoirs" -> "codeinstallation", "agri_cultures" -> "cid",
    "agri_usages" -> "idusage", "agri_prel_usages_previ" -> "idusageprevi", "agri_prel_usages_previ_periodes" -> "idusage",
    "agri_prel_volumes" -> "idenquete", "mat_divers" -> "id", "mat_pompes" -> "id", "mat_divers_situations" -> "id",
    "mat_comptages" -> "codeinstallation", "mat_chroniques" -> "idmateriel", "agri_repartition_exploitation_materiel" -> "codeexploitation",
    "evenements_agri_enquetes" -> "idenquete", "evenements_agri_exploitations" -> "codeexploitation", "agri_pars_enquetes" -> "idpar",
    "evenements_agri_pars" -> "idpar")

  /**
   * All deletes run before the inserts in one execute call, so rows left by earlier tests cannot
   * collide with the fixture. The 'SJ %' delete removes surveys that the create and duplicate
   * tests added, whatever ids they got. Volumes and usages reference points, exploitations and the
   * survey created above them.
   */
  def seed(): Unit = execute(ranges.map { case (table, column) => s"delete from $table where $column between 4000 and 4999" } ++ Seq(
    "delete from agri_enquetes where libelle like 'SJ %'",
    "insert into agri_enquetes(id, libelle, annee, typeenquete) values (4001, 'SJ survey', 2024, 1), (4002, 'SJ next', 2025, 2)",
    "insert into agri_enquetes_parametres(idenquete, parametre, valeur) values (4001, 'p1', 'v1')",
    "insert into agri_pars_enquetes(idpar, idenquete) values (4001, 4001)",
    "insert into intervenants(codeintervenant, nom, typestructure) values (4001, 'Dupont', 2)",
    "insert into agri_exploitations(codeexploitation, codification, codegestionnaire, loginadministrateur) values (4001, 'EXP4001', 4001, 'sj-farmer'), (4002, 'EXP4002', 4001, 'sj-farmer')",
    "insert into agri_declarations(id, enqueteid, codeexploitation, derniereetape) values (4001, 4001, 4001, 4), (4002, 4002, 4001, 2), (4003, 4001, 4002, 1)",
    "insert into aep_uge(codeuge, identifiant, nom, datedebutetiage, datefinetiage) values (4001, 'UGE4001', 'Unit', null, null), (4002, 'SUGE4002', 'Sub', '2024-06-01', '2024-09-30')",
    "insert into aep_installations(codeinstallation, identifiant, nom, codeuge, codesousuge) values (4001, 'PT4001', 'P1', 4001, 4002), (4002, 'PT4002', 'P2', 4001, 4002)",
    "insert into agri_prel(codeinstallation, typeprelevement) values (4001, 1), (4002, 1)",
    "insert into agri_prel_reservoirs(codeinstallation, identifiant, capacite) values (4001, 'R1', 500)",
    "insert into agri_declarations_pt_prel(enqueteid, codeexploitation, codeinstallation, codeetat) values (4001, 4001, 4001, 1), (4001, 4002, 4002, 1)",
    "insert into agri_cultures(cid, libelle, besoinunitaire) values (4001, 'Maïs', 1500)",
    "insert into agri_usages(idusage, description) values (4007, 'Irrigation test')",
    """insert into agri_prel_usages_previ(idusageprevi, enqueteid, idexploitation, codeinstallation, idusage, idculture, surface, volumedemandeannuel,
       nbrotation, anneedemande, anneeencours) values (4001, 4001, 4001, 4001, 7, 4001, 2.5, 100, 2, 2024, false),
       (4002, 4001, 4001, 4001, 4007, 4001, 1, 40, 1, 2024, true), (4003, 4001, 4002, 4002, 7, null, 1, null, 1, 2024, false)""",
    "insert into agri_prel_usages_previ_periodes(enqueteid, idusage, idperiode, idnumeroperiode) values (4001, 4001, 1, 4001)",
    "insert into agri_prel_volumes(idexploitation, codeinstallation, anneedemande, idenquete, idusageprevi, volumedemande, volumeattribue, volumeattribueetiage) values (4001, 4001, 2024, 4001, 4001, 100, 80, 20)",
    "insert into mat_divers(id, code) values (4101, 'POMPE'), (4102, 'CPT')",
    "insert into mat_pompes(id, debitmaxi, debitfonctionnement) values (4101, 10, 8)",
    "insert into mat_divers_situations(id, typesite, codesite, libellesite) values (4101, 7, 4001, 'PT4001'), (4102, 8, 4101, 'POMPE')",
    "insert into mat_comptages(codeinstallation, coefflecture) values (4102, 10)",
    "insert into mat_chroniques(idmateriel, typemateriel, typemesure, datemesure, mesure) values (4102, 'divers', 2, '2023-03-01', 1200), (4102, 'divers', 2, '2023-06-01', 1250), (4102, 'divers', 2, '2023-07-01', 1300), (4102, 'divers', 2, '2023-08-01', 1500)",
    "insert into agri_repartition_exploitation_materiel(codeexploitation, idelement1, idelement2, typelien, repartition) values (4001, 4001, 4101, 1, 100), (4001, 4101, 4102, 2, 100)"
  ): _*)
}
