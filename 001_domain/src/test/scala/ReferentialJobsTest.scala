/*
 * Exercises the referential module's jobs by calling its routes through TestSupport.call, as user
 * admin unless another is given, and checks the JSON replies and, through column, the stored rows.
 * Each test first deletes and then inserts its own rows in the 5000-5999 range, so it can run
 * again on the same database. Reads over shared tables are narrowed by rows, which keeps only the
 * elements whose id field matches the test's id. waterTurnRows builds the fixture shared by the
 * water turn and restriction tests.
 */
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}

/** Jobs of the referential module, through its route list. Rows use ids 5000-5999. */
class ReferentialJobsTest {
  import TestSupport.{column, execute}

  /**
   * Sends to the referential module; the user travels with the request, and several jobs below
   * record it as the update login.
   */
  private def call(key: String, body: JsValue, user: String = "admin"): JsValue = TestSupport.call(TestSupport.referential, key, body, user)
  /**
   * asOpt drops elements that lack the field or hold a non-numeric value, instead of failing on
   * rows left by other data.
   */
  private def rows(key: String, body: JsValue, field: String, id: Long): Seq[JsValue] =
    call(key, body).as[Seq[JsValue]].filter(r => (r \ field).asOpt[Long].contains(id))

  @Test
  def irrigationModes(): Unit = {
    // Deleting before inserting makes the insert succeed even when an earlier run left row 5001
    // behind.
    execute("delete from agri_usages_modes_irrigation where id = 5001", "insert into agri_usages_modes_irrigation values (5001, 'Goutte à goutte')")
    assertEquals("Goutte à goutte", (rows(AGRI_MODES_IRRIGATION, Json.obj(), "id", 5001).head \ "label").as[String])
    assertEquals("Goutte à goutte", (call(AGRI_MODE_IRRIGATION_READ, Json.obj("id" -> 5001)) \ "label").as[String])
    // 5999 is never inserted by this test, so the single read answers 404 rather than an empty
    // object.
    assertEquals(404, (call(AGRI_MODE_IRRIGATION_READ, Json.obj("id" -> 5999)) \ "error").as[Int])
  }

  @Test
  def realVolumeOfAPointSumsTheCountersOfItsPumpsInTheWindow(): Unit = {
    // The setup follows the rows that the pump and counter lookup walks: point 5100, then pump
    // 5101 (site type 7), then counters 5102-5104 (site type 8).
    execute("delete from mat_divers_situations where id between 5100 and 5104", "delete from mat_comptages where codeinstallation between 5100 and 5104",
      "delete from mat_chroniques where idmateriel between 5100 and 5104",
      // pump 5101 on point 5100; counters 5102 (coefficient 10), 5103 (none: 1), 5104 (removed before the window)
      "insert into mat_divers_situations values (5101,7,5100,null,'2020-01-01',null),(5102,8,5101,null,'2020-01-01',null),(5103,8,5101,null,null,null),(5104,8,5101,null,'2020-01-01','2023-06-01')",
      "insert into mat_comptages values (5102, 10)",
      "insert into mat_chroniques(idmateriel, datemesure, mesure) values (5102,'2024-03-01',1200),(5102,'2024-06-01',1500),(5103,'2024-03-01',100),(5103,'2024-06-01',150),(5104,'2024-03-01',0),(5104,'2024-06-01',1000)")
    val body = Json.obj("id" -> 5100, "startDate" -> "2024-01-01T00:00:00", "endDate" -> "2025-01-01T00:00:00")
    // 3050 = (1500 - 1200) × 10 from counter 5102 plus (150 - 100) × 1 from counter 5103. Counter
    // 5104 would add another 1000 if its readings were counted.
    assertEquals(3050d, call(AGRI_POINT_CALC_VOLUME_REAL_READ, body).as[Double])
    // An unknown point gives a volume of 0, not an error.
    assertEquals(0d, call(AGRI_POINT_CALC_VOLUME_REAL_READ, body ++ Json.obj("id" -> 5999)).as[Double])
    // Without startDate and endDate the request is rejected with 400.
    assertEquals(400, (call(AGRI_POINT_CALC_VOLUME_REAL_READ, Json.obj("id" -> 5100)) \ "error").as[Int])
  }

  @Test
  def materialRepartition(): Unit = {
    execute("delete from agri_repartition_exploitation_materiel where codeexploitation = 5200",
      "insert into agri_repartition_exploitation_materiel values (5200, 5100, 5101, 1, 60)")
    val rep = rows(AGRI_EXPLOITATIONS_MATS_REP_ALL_READ, Json.obj(), "idExploitation", 5200)
    // The inserted values are, in order, exploitation, element 1, element 2, link type and share;
    // the integer share 60 comes back as 60.0.
    assertEquals(Seq(Json.obj("idExploitation" -> 5200, "linkType" -> 1, "idElement1" -> 5100, "idElement2" -> 5101, "repartition" -> 60.0)), rep)
  }

  @Test
  def exploitationEvents(): Unit = {
    execute("delete from evenements_agri_exploitations where codeexploitation = 5300")
    val event = Json.obj("idExploitation" -> 5300, "comment" -> "visite", "eventType" -> "u", "updateLogin" -> "agent")
    // Two identical events make two rows, so nothing deduplicates them.
    assertEquals(2, (call(AGRI_EVENTS_EXPLOITATION_CREATE, Json.arr(event, event)) \ "insert").as[Int])
    // one bad element rejects the whole batch
    assertTrue((call(AGRI_EVENTS_EXPLOITATION_CREATE, Json.arr(event, Json.obj("comment" -> "x"))) \ "error").isDefined)
    val events = call(AGRI_EVENTS_EXPLOITATION_READ, Json.obj("id" -> 5300)).as[Seq[JsValue]]
    // Numbers run 1 and 2 per exploitation, and no third exists, which shows that the rejected
    // batch above stored nothing.
    assertEquals(Seq(1L, 2L), events.map(e => (e \ "number").as[Long]).sorted)
    // The login comes from the events' own updateLogin field.
    assertEquals(Seq("agent", "agent"), events.map(e => (e \ "updateLogin").as[String]))
    assertEquals(2, rows(AGRI_EVENTS_EXPLOITATIONS_ALL_READ, Json.obj(), "idExploitation", 5300).size)
  }

  @Test
  def surveyEvents(): Unit = {
    // Survey 5401 already has an event numbered 7, so the new one must be numbered after the
    // highest existing number.
    execute("delete from evenements_agri_enquetes where idenquete in (5400, 5401)",
      "insert into evenements_agri_enquetes(idenquete, numero) values (5401, 7)")
    val events = Json.arr(Json.obj("idSurvey" -> 5400, "comment" -> "a"), Json.obj("idSurvey" -> 5400), Json.obj("idSurvey" -> 5401))
    // These events carry no updateLogin; the caller "agent" is recorded instead (checked below).
    assertEquals(3, (call(AGRI_EVENTS_SURVEY_CREATE, events, "agent") \ "insert").as[Int])
    val read = call(AGRI_EVENTS_SURVEY_READ, Json.obj("id" -> 5400)).as[Seq[JsValue]]
    assertEquals(Seq(1L, 2L), read.map(e => (e \ "number").as[Long]).sorted)
    assertEquals(Seq("agent", "agent"), read.map(e => (e \ "updateLogin").as[String]))
    // Survey 5401 continues from 7 to 8, while survey 5400, which had no events, starts at 1.
    assertEquals(Seq("7", "8"), column("select numero from evenements_agri_enquetes where idenquete = 5401 order by numero"))
    assertEquals(2, rows(AGRI_EVENTS_SURVEYS_ALL_READ, Json.obj(), "idSurvey", 5400).size)
  }

  @Test
  def parEvents(): Unit = {
    execute("delete from evenements_agri_pars where idpar = 5500")
    // The caller's login is stored, as for survey events.
    assertEquals(1, (call(AGRI_EVENTS_PAR_CREATE, Json.arr(Json.obj("idPAR" -> 5500, "comment" -> "validé")), "agent") \ "insert").as[Int])
    val read = call(AGRI_EVENTS_PAR_READ, Json.obj("id" -> 5500)).as[Seq[JsValue]]
    assertEquals(Seq((1L, "validé", "agent")), read.map(e => ((e \ "number").as[Long], (e \ "comment").as[String], (e \ "updateLogin").as[String])))
    // the PAR events, not the survey events
    assertEquals(read, rows(AGRI_EVENTS_PARS_ALL_READ, Json.obj(), "idPAR", 5500))
  }

  @Test
  def services(): Unit = {
    execute("delete from agri_services where id = 5600")
    // Row 5600 was just deleted, yet the update counts 1, so the update also creates a missing
    // service.
    val update = Json.obj("user" -> "agent", "id" -> 5600, "service" -> Json.obj("name" -> "Compteur", "cost" -> 12.5))
    // The login stored is the body's user field, "agent", not the caller admin.
    assertEquals(1, (call(AGRI_SERVICE_UPDATE, update) \ "update").as[Int])
    // A second update of the same id overwrites the name and cost, as the read below shows.
    assertEquals(1, (call(AGRI_SERVICE_UPDATE, update ++ Json.obj("service" -> Json.obj("name" -> "Relevé", "cost" -> 3))) \ "update").as[Int])
    val service = rows(AGRI_SERVICES_ALL_READ, Json.obj(), "id", 5600)
    assertEquals(Seq(("Relevé", 3d, "agent")), service.map(s => ((s \ "name").as[String], (s \ "cost").as[Double], (s \ "updateLogin").as[String])))
    assertEquals(1, (call(AGRI_SERVICE_DELETE, Json.obj("id" -> 5600)) \ "delete").as[Int])
    assertTrue(rows(AGRI_SERVICES_ALL_READ, Json.obj(), "id", 5600).isEmpty)
  }

  @Test
  def serviceSituations(): Unit = {
    // Service 5601 costs 2.5 and exploitation 5700 uses a quantity of 4 of it.
    execute("delete from agri_services where id = 5601", "delete from agri_exploitations_services where codeexploitation = 5700",
      "delete from agri_exploitations_services_situations where codeexploitation = 5700",
      "insert into agri_services(id, libelle, cout) values (5601, 'Relevé', 2.5)",
      "insert into agri_exploitations_services values (5700, 5601, 4)")
    val params = Json.obj("idExploitations" -> Json.arr(5700), "year" -> 2024)
    assertEquals(1, (call(AGRI_SERVICE_SITUATION_CALCULATE, params) \ "update").as[Int])
    // The cost is raised after the first calculation, so the recalculation must pick up the new
    // price.
    execute("update agri_services set cout = 3 where id = 5601")
    // a new calculation replaces the year's situations
    assertEquals(1, (call(AGRI_SERVICE_SITUATION_CALCULATE, params) \ "update").as[Int])
    // The amount is 4 × 3 = 12 and there is one row, not two, so the earlier 4 × 2.5 = 10 row was
    // replaced.
    assertEquals(Seq(Json.obj("idExploitation" -> 5700, "idService" -> 5601, "year" -> 2024, "quantity" -> 4.0, "amount" -> 12.0)),
      call(AGRI_SERVICE_SITUATION_READ, params).as[Seq[JsValue]])
    // Situations are read per year, and none was calculated for 2023.
    assertEquals(0, call(AGRI_SERVICE_SITUATION_READ, params ++ Json.obj("year" -> 2023)).as[Seq[JsValue]].size)
  }

  /**
   * Turn 5801 links exploitation 5800, installation 5802, material 5801 and slot 5803. Pump 5801
   * sits on point 5802, which the exploitation holds. Slot 5803 has the year 2025 while the turn
   * has 2024. Day 1 is '0-24#2' and day 2 is '0-6#1;6-12#2'.
   */
  private def waterTurnRows(): Unit = execute(
    "delete from agri_tour_eau where id = 5801", "delete from mat_divers where id = 5801", "delete from agri_exploitations where codeexploitation = 5800",
    "delete from mat_divers_situations where id = 5801", "delete from agri_exploitations_points_prelevements where codeexploitation = 5800",
    "delete from agri_tour_eau_plages where idplage = 5803",
    "insert into mat_divers(id, code, noserie) values (5801, 'PMP-5801', 'Série-5801')",
    "insert into agri_exploitations(codeexploitation, codification) values (5800, 'EXP-5800')",
    "insert into agri_tour_eau values (5801, 5800, 5802, 5801, '0-24#2', '0-6#1;6-12#2', '', '', '', '', '', 'tour', 5803, 2024)",
    "insert into mat_divers_situations(id, typesite, codesite) values (5801, 7, 5802)",
    "insert into agri_exploitations_points_prelevements values (5800, 5802, 1)",
    "insert into agri_tour_eau_plages values (5803, 2025)")

  @Test
  def waterTurns(): Unit = {
    waterTurnRows()
    def read(params: JsValue) = rows(AGRI_WATER_TURNS_READ, params, "id", 5801)
    // The lowercase, unaccented search still finds the serial number 'Série-5801'.
    val turn = read(Json.obj("search" -> "serie-5801")).head
    assertEquals(("EXP-5800", "PMP-5801", 2024), ((turn \ "codification").as[String], (turn \ "materielCode").as[String], (turn \ "year").as[Int]))
    assertEquals(1, read(Json.obj("equipments" -> Json.arr(5801), "idExploitations" -> Json.arr(5800))).size)
    // Each filter must exclude the turn by itself, since the sum of the three result counts must
    // be 0.
    assertEquals(0, read(Json.obj("search" -> "absent")).size + read(Json.obj("equipments" -> Json.arr(5999))).size + read(Json.obj("idExploitations" -> Json.arr(5999))).size)

    // a row read is sent back as is: deleted and reinserted under its id
    val changed = turn.as[play.api.libs.json.JsObject] ++ Json.obj("day1" -> "N3")
    // The count of 2 is one delete plus one insert for the single turn sent.
    assertEquals(2, (call(AGRI_WATER_TURNS_UPDATE, Json.obj("waterTurns" -> Json.arr(changed))) \ "update").as[Int])
    assertEquals(Seq("N3"), column("select jour1 from agri_tour_eau where id = 5801"))

    // A turn is built from the exploitation's point 5802 and the pump on it; it takes its year
    // from slot 5803 (2025), and the reply carries no id.
    val added = call(AGRI_WATER_TURNS_ADD, Json.obj("idExploitations" -> Json.arr(5800), "idSlot" -> 5803)).as[Seq[JsValue]]
    assertEquals(Seq((None, 5800L, 5802L, 5801L, 5803L, 2025)), added.map(t => ((t \ "id").asOpt[Long], (t \ "idExploitation").as[Long],
      (t \ "idInstallation").as[Long], (t \ "idMat").as[Long], (t \ "idSlot").as[Long], (t \ "year").as[Int])))

    assertEquals(1, (call(AGRI_WATER_TURNS_DELETE, Json.obj("ids" -> Json.arr(5801))) \ "delete").as[Int])
    assertEquals(Seq(), column("select id from agri_tour_eau where id = 5801"))
  }

  @Test
  def restrictionsAndSlots(): Unit = {
    waterTurnRows()
    // The restrictions are inserted in reverse order to show that the read sorts them by id.
    execute("delete from agri_restrictions", "insert into agri_restrictions(id, niveau, libelle) values (2, 2, 'Alerte'), (1, 1, 'Vigilance')")
    val read = call(AGRI_WATER_TURNS_RESTRICTIONS_READ, Json.obj()).as[Seq[JsValue]]
    assertEquals(Seq(1L, 2L), read.map(r => (r \ "id").as[Long]))
    // levels 1 and 2 swap: the turns' days are rewritten, level by level and not the hours; the new restriction, listed first, gets an id after the existing ones
    def level(r: JsValue, l: Int) = r.as[play.api.libs.json.JsObject] ++ Json.obj("level" -> l)
    val restrictions = Json.arr(Json.obj("level" -> 4), level(read.head, 2), level(read(1), 1))
    assertEquals(5, (call(AGRI_WATER_TURNS_RESTRICTIONS_UPDATE, Json.obj("restrictions" -> restrictions)) \ "update").as[Int])
    // The new level-4 restriction takes id 3, after the existing 1 and 2, while ids 1 and 2 keep
    // their ids and swap levels.
    assertEquals(Seq("1:2", "2:1", "3:4"), column("select id || ':' || niveau from agri_restrictions order by id"))
    // The number after each '#' is swapped between 1 and 2, while the hour ranges before it stay
    // as they were.
    assertEquals(Seq("0-24#1|0-6#2;6-12#1"), column("select jour1 || '|' || jour2 from agri_tour_eau where id = 5801"))

    assertEquals(Seq(Json.obj("id" -> 5803, "year" -> 2025)), rows(AGRI_WATER_TURNS_SLOTS_READ, Json.obj(), "id", 5803))
  }

  @Test
  def droughtSectorsRestrictions(): Unit = {
    execute("delete from agri_secteurs_secheresse_restrictions where idsecteur in (5950, 5951)")
    def update(body: JsValue) = call(AGRI_DROUGHT_SECTORS_RESTRICTIONS_UPDATE, body)
    // Sector 5951 has no restriction and is still counted among the 2 updates.
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0),
      update(Json.arr(Json.obj("idSector" -> 5950, "idRestriction" -> 5901), Json.obj("idSector" -> 5951))))
    // Updating only sector 5950 leaves sector 5951's row untouched, as the read shows.
    update(Json.arr(Json.obj("idSector" -> 5950, "idRestriction" -> 5902)))
    val read = call(AGRI_DROUGHT_SECTORS_RESTRICTIONS_ALL_READ, Json.obj()).as[Seq[JsValue]].filter(r => (r \ "idSector").as[Int] >= 5950)
    assertEquals(Seq(Json.obj("idSector" -> 5950, "idRestriction" -> 5902), Json.obj("idSector" -> 5951)), read)
    // A body that is an object with a non-numeric sector, instead of an array, is answered with a
    // 400 error object.
    assertEquals(Json.obj("error" -> 400), update(Json.obj("idSector" -> "x")))
  }
}
