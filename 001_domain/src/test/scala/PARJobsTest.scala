/*
 * Drives the PAR module's routes end to end against a seeded database. The companion object clears
 * ids 3000 to 3999 in every table the tests touch, inserts a fixed PAR, survey, scenario and rule
 * set, and supplies the call, rows and execute helpers. Each test then sends JSON as pj-admin
 * unless told otherwise and reads the tables back.
 */
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsObject, JsValue, Json}

/**
 * PAR jobs through the PAR module's routes; rows 3000-3999. PAR 3000 links survey 3500, whose usages sit on
 * unit 3100 (3601, 3602) and sub-unit 3200 (3603). Its validated scenario 3900 on 3100 skims at 800 then takes 10 % off:
 * 3601 1000 -> 720 (low water 400 -> 288), 3602 500 -> 450 (low water from the ventilation 250 -> 225).
 */
class PARJobsTest {
  import PARJobsTest._

  @BeforeEach
  def reset(): Unit = seed()

  @Test
  def createsReadsUpdatesAndDeletesPAR(): Unit = {
    val input = Json.obj("name" -> "PJ created", "year" -> 2026, "tanks" -> false, "periode" -> 1)
    val id = (call(AGRI_PAR_CREATE, input) \ "id").as[Int]
    val read = call(AGRI_PAR_READ, Json.obj("id" -> id))
    assertEquals("PJ created", (read \ "name").as[String])
    val par = read.as[JsObject] ++ Json.obj("name" -> "PJ renamed", "linkSurveys" -> Json.arr(Json.obj("idPAR" -> id, "idSurvey" -> 3500)))
    assertEquals(1, (call(AGRI_PAR_UPDATE, Json.obj("id" -> id, "par" -> par)) \ "update").as[Int])
    // One update call both renames the PAR and adds the survey link; the joined row shows both
    // reached the tables.
    assertEquals(Seq("PJ renamed|3500"), rows(s"select nom || '|' || idenquete from agri_pars p join agri_pars_enquetes l on l.idpar = p.id where p.id = $id"))
    assertEquals(1, (call(AGRI_PAR_DELETE, Json.obj("id" -> id)) \ "delete").as[Int])
    // Deleting a PAR also removes its survey links.
    assertEquals(Nil, rows(s"select idpar from agri_pars_enquetes where idpar = $id"))
    assertEquals(404, (call(AGRI_PAR_READ, Json.obj("id" -> id)) \ "error").as[Int])

    // the seeded PAR: one volume set per scenario; 3901 has no rule, so 3603 keeps its 300, a groundwater volume
    val volumes = (call(AGRI_PAR_READ, Json.obj("id" -> 3000)) \ "linkScenariosVolumesAllocated").as[Seq[JsValue]]
    // 3900's totals add the impacted volumes of 3601 and 3602: 720 + 450 = 1170, low water 288 +
    // 225 = 513, and 1170 - 513 = 657 outside low water.
    assertEquals(Seq((3900, 1170D, 513D, 657D, 1170D, true, true), (3901, 300D, 100D, 200D, 0D, false, false)),
      volumes.map(v => ((v \ "idScenario").as[Int], (v \ "attributedTotal").as[Double], (v \ "attributedLowWater").as[Double],
        (v \ "attributedNotLowWater").as[Double], (v \ "attributedTotalSup").as[Double], (v \ "skimming").as[Boolean], (v \ "arbitration").as[Boolean])))
  }

  @Test
  def listsPARsWithStats(): Unit = {
    // Only PARs with ids 3000 to 3999 are kept, so other rows in the list do not disturb the
    // checks.
    val pars = call(AGRI_PAR_ALL_READ, Json.obj(), "pj-admin").as[Seq[JsValue]].filter(p => (p \ "id").as[Int] / 1000 == 3)
    // stats(3000) expects a volume of 1170 + 300 = 1470, low water 513 + 100 = 613, and the rest
    // 657 + 200 = 857. It also expects 2 units with 1 validated, the 5000 AUP of 3100, and 5000 -
    // 1470 = 3530 reserved. stats(3001) gives 0 - 200 = -200 reserved.
    def stats(id: Int) = pars.find(p => (p \ "id").as[Int] == id).map(p => Seq("volume", "volumeLowWater", "volumeNotLowWater", "nbUG",
      "nbUGValidated", "volumeTotalUG", "volumeReserved").map(k => (p \ k).as[Double])).get
    // 3100 from the validated scenario, 3200 from its asked volumes; only the AUP of 3100 covers 2026
    assertEquals(Seq(1470D, 613D, 857D, 2D, 1D, 5000D, 3530D), stats(3000))
    // validated PAR: the stored attributed volumes
    assertEquals(Seq(200D, 50D, 150D, 0D, 0D, 0D, -200D), stats(3001))
    // pj-admin, seeded with isadmin '1', lists all three PARs in id order, including 3002.
    assertEquals(Seq(3000, 3001, 3002), pars.map(p => (p \ "id").as[Int]))
    // other users see the PARs without organism and those they last updated
    assertEquals(Seq(3000, 3001), call(AGRI_PAR_ALL_READ, Json.obj(), "pj-user").as[Seq[JsValue]].map(p => (p \ "id").as[Int]).filter(_ / 1000 == 3))
  }

  @Test
  def countsOnlyCompletedDeclarationsWhenAsked(): Unit = {
    // Only completed declarations now count. Usage 3602 belongs to exploitation 3301, whose
    // declaration is at step 2, so it drops out and unit 3100 asks 1000 instead of 1500.
    execute("update agri_pars set declarationscompletes = true where id = 3000")
    val units = (call(AGRI_PAR_READ, Json.obj("id" -> 3000)) \ "linkVolumesUGE").as[Seq[JsValue]]
    // Unit 3100 alone holds 3601 (1000, with 400 low water and 600 the rest). Unit 3100 with
    // sub-unit 3200 holds 3603 through installation 3002 (300, with 100 and 200).
    assertEquals(Seq((Some(3100), Some(3200), 300D, 100D, 200D), (Some(3100), None, 1000D, 400D, 600D)), units.map(u =>
      ((u \ "managementCode").asOpt[Int], (u \ "subManagementCode").asOpt[Int], (u \ "volume").as[Double], (u \ "volumeAskedLowWater").as[Double],
        (u \ "volumeAskedNotLowWater").as[Double])))
  }

  @Test
  def managesScenarios(): Unit = {
    val scenarios = Json.arr(Json.obj("idPAR" -> 3000, "name" -> "PJ s1", "managementCode" -> 3100), Json.obj("idPAR" -> 3000, "managementCode" -> 3200))
    val ids = (call(AGRI_PAR_SCENARIO_CREATE_MULTIPLE, scenarios) \ "id").as[Seq[Int]]
    assertEquals(Seq("3100", "3200"), rows(s"select codeuge from agri_pars_scenarios where id in (${ids.mkString(",")}) order by id"))
    // A single object where an array is expected is refused with 400.
    assertEquals(400, (call(AGRI_PAR_SCENARIO_CREATE_MULTIPLE, scenarios.value.head) \ "error").as[Int])

    val read = call(AGRI_PAR_SCENARIO_READ, Json.obj("id" -> 3900))
    assertEquals(Seq((3601, 720D, 288D, 432D), (3602, 450D, 225D, 225D)), (read \ "datasScenario").as[Seq[JsValue]].map(d =>
      ((d \ "idUsagePrevi").as[Int], (d \ "volumeImpacted").as[Double], (d \ "volumeImpactedLowWater").as[Double], (d \ "volumeImpactedNotlowWater").as[Double])))
    // The difference block adds both usages: asked 1000 + 500 = 1500 against 1170 impacted, so 330
    // is cut; low water asked 400 + 250 = 650 against 513, so 137 is cut. Current-year usage 3604,
    // with its 9999, is not counted.
    assertEquals(Json.obj("volumeAsked" -> 1500, "volumeImpacted" -> 1170, "volumeDiff" -> 330, "volumeAskedLowWater" -> 650,
      "volumeImpactedLowWater" -> 513, "volumeDiffLowWater" -> 137), (read \ "datasDiffScenario").get)

    // an inactive link does not apply its rule
    val update = (read \ "scenario").as[JsObject] ++ Json.obj("name" -> "PJ changed",
      "linkRules" -> Json.arr(Json.obj("idRule" -> 3801, "active" -> false), Json.obj("idRule" -> 3802, "active" -> true)))
    assertEquals(1, (call(AGRI_PAR_SCENARIO_UPDATE, Json.obj("id" -> 3900, "scenario" -> update)) \ "update").as[Int])
    // With only the 10 % arbitration active, nothing is skimmed: (1000 + 500) times 0.9 = 1350.
    assertEquals(1350D, (call(AGRI_PAR_SCENARIO_READ, Json.obj("id" -> 3900)) \ "datasDiffScenario" \ "volumeImpacted").as[Double])
    assertEquals(1, (call(AGRI_PAR_SCENARIO_DELETE, Json.obj("id" -> 3900)) \ "delete").as[Int])
    assertEquals(404, (call(AGRI_PAR_SCENARIO_READ, Json.obj("id" -> 3900)) \ "error").as[Int])
    assertEquals(Nil, rows("select idregle from agri_pars_scenarios_regles where idscenario = 3900"))
  }

  @Test
  def managesRules(): Unit = {
    assertTrue(call(AGRI_RULES_SCENARIOS_ALL_READ, Json.obj()).as[Seq[JsValue]].exists(r => (r \ "ruleType").as[String] == "ecremage" && (r \ "threshold").as[Double] == 800))
    val id = (call(AGRI_RULES_SCENARIOS_CREATE, Json.obj("name" -> "PJ rule", "ruleType" -> "arbitrage", "rate" -> 20)) \ "id").as[Int]
    val rule = Json.obj("id" -> id, "name" -> "PJ rule", "ruleType" -> "arbitrage", "rate" -> 25)
    assertEquals(1, (call(AGRI_RULES_SCENARIOS_UPDATE, Json.obj("id" -> id, "rule" -> rule)) \ "update").as[Int])
    // The update stores rate 25, with the calling user (pj-admin by default) as loginmaj.
    assertEquals(Seq("arbitrage|25|pj-admin"), rows(s"select typeregle || '|' || taux || '|' || loginmaj from agri_pars_regles where id = $id"))
    assertEquals(1, (call(AGRI_RULES_SCENARIOS_DELETE, Json.obj("id" -> id)) \ "delete").as[Int])
    assertEquals(Nil, rows(s"select id from agri_pars_regles where id = $id"))
  }

  @Test
  def validatesPAR(): Unit = {
    // Validating as pj-admin with changeStatus true writes the volumes, stamps the login and moves
    // the PAR to status 3.
    val reply = call(AGRI_PAR_VALIDATE, Json.obj("id" -> 3000, "attributionDate" -> "2026-03-01T00:00:00", "changeStatus" -> true), "pj-admin")
    // the scenario's usages take their impacted volumes, the other usage (3603) its asked ones; the old row is gone
    assertEquals(1, (reply \ "validate").as[Int])
    // Volumes are written per usage: 720 and 288 for 3601 and 450 and 225 for 3602, both from
    // scenario 3900, then 300 and 100 for 3603. Current-year usage 3604 gets no row.
    assertEquals(Seq("3601|720|288|pj-admin", "3602|450|225|pj-admin", "3603|300|100|pj-admin"), rows("""select idusageprevi || '|' || volumeattribue
      || '|' || volumeattribueetiage || '|' || loginattribution from agri_prel_volumes where idenquete = 3500 order by idusageprevi"""))
    assertEquals(Seq("3"), rows("select codestatut from agri_pars where id = 3000"))
    // The event route belongs to the referential module, so it goes through
    // TestSupport.referential rather than this object's call, which targets the PAR module.
    val events = TestSupport.call(TestSupport.referential, AGRI_EVENTS_PAR_READ, Json.obj("id" -> 3000)).as[Seq[JsValue]]
    // The first validation, with a status change, logs events 1 and 2.
    assertEquals(Seq(1, 2), events.map(e => (e \ "number").as[Int]).sorted)
    assertEquals(1, (call(AGRI_PAR_VALIDATE, Json.obj("id" -> 3000, "attributionDate" -> "2026-03-01T00:00:00", "changeStatus" -> false)) \ "validate").as[Int])
    // A second validation without a status change adds one event, making 3.
    assertEquals(3, TestSupport.call(TestSupport.referential, AGRI_EVENTS_PAR_READ, Json.obj("id" -> 3000)).as[Seq[JsValue]].length)
    // a PAR without surveys has no volumes to write
    assertEquals(0, (call(AGRI_PAR_VALIDATE, Json.obj("id" -> 3002, "attributionDate" -> "2026-03-01T00:00:00", "changeStatus" -> false)) \ "validate").as[Int])
  }
}

object PARJobsTest {
  /**
   * Every call goes to the PAR module, as pj-admin unless another user is given.
   */
  def call(key: String, body: JsValue, user: String = "pj-admin"): JsValue = TestSupport.call(TestSupport.par, key, body, user)
  /**
   * Used with queries that concatenate the wanted columns into one text value per row, which the
   * tests compare as strings.
   */
  def rows(query: String): Seq[String] = TestSupport.column(query)
  def execute(statements: String*): Unit = TestSupport.execute(statements: _*)

  /**
   * Pairs each table with the column whose value, 3000 to 3999, marks a seeded row, so seed can
   * clear those rows before reinserting.
   */
  private val ranges = Seq("agri_pars" -> "id", "agri_pars_enquetes" -> "idpar", "agri_pars_scenarios" -> "idpar", "agri_pars_regles" -> "id",
    "agri_pars_scenarios_regles" -> "idscenario", "evenements_agri_pars" -> "idpar", "aep_installations" -> "codeinstallation",
    "agri_prel" -> "codeinstallation", "agri_declarations" -> "enqueteid", "agri_prel_usages_previ" -> "enqueteid",
    "agri_prel_volumes" -> "idenquete", "aep_uge_aup" -> "codeuge", "agri_cultures_ventilations" -> "idculture")

  /**
   * Deletes run before inserts so the fixed ids can be reinserted. The name deletes catch 'PJ '
   * PARs and rules that tests created with generated ids outside the range. The 3501 volume row of
   * 200 and 50 is what PAR 3001 reports as stored.
   */
  def seed(): Unit = execute(ranges.map { case (table, column) => s"delete from $table where $column between 3000 and 3999" } ++ Seq(
    "delete from agri_pars where nom like 'PJ %'", "delete from agri_pars_regles where nom like 'PJ %'",
    "delete from utilisateurs where login like 'pj-%'", "insert into utilisateurs(login, isadmin) values ('pj-admin', '1'), ('pj-user', '0')",
    """insert into agri_pars(id, nom, annee, codestatut, reservoirs, periode, organisme, loginmaj) values (3000, 'P0', 2026, 1, false, 1, null, 'x'),
       (3001, 'P1', 2026, 3, false, 1, 5, 'pj-user'), (3002, 'P2', 2026, 1, false, 1, 5, 'x')""",
    "insert into agri_pars_enquetes(idpar, idenquete) values (3000, 3500), (3001, 3501)",
    "insert into agri_pars_scenarios(id, idpar, nom, codestatut, codeuge) values (3900, 3000, 'S', 1, 3100), (3901, 3000, 'S', 0, 3200)",
    "insert into agri_pars_regles(id, nom, typeregle, seuil, taux) values (3801, 'R', 'ecremage', 800, null), (3802, 'R', 'arbitrage', null, 10)",
    "insert into agri_pars_scenarios_regles(idscenario, idregle, actif) values (3900, 3801, true), (3900, 3802, true)",
    "insert into aep_installations(codeinstallation, codeuge, codesousuge) values (3001, 3100, null), (3002, 3100, 3200)",
    "insert into agri_prel(codeinstallation, typeprelevement) values (3001, 2), (3002, 1)",
    "insert into agri_declarations(id, enqueteid, codeexploitation, derniereetape) values (3001, 3500, 3300, 4), (3002, 3500, 3301, 2)",
    """insert into agri_prel_usages_previ(idusageprevi, enqueteid, idexploitation, codeinstallation, idculture, volumedemandeannuel, volumeetiage,
       anneedemande, anneeencours) values (3601, 3500, 3300, 3001, 3700, 1000, 400, 2026, false), (3602, 3500, 3301, 3001, 3700, 500, null, 2026, null),
       (3603, 3500, 3300, 3002, null, 300, 100, 2026, false), (3604, 3500, 3300, 3001, null, 9999, 0, 2026, true)""",
    "insert into agri_cultures_ventilations(idculture, partetiage) values (3700, 0.5)",
    "insert into aep_uge_aup(codeuge, annee, anneefin, aup) values (3100, 2020, null, 5000), (3200, 2030, null, 1000)",
    """insert into agri_prel_volumes(idexploitation, codeinstallation, idenquete, idusageprevi, volumeattribue, volumeattribueetiage)
       values (3300, 3001, 3500, 3601, 1, 1), (3300, 3001, 3501, 3699, 200, 50)"""): _*)
}
