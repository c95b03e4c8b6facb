/*
 * Runs the referential module's territory routes end to end against fixed database rows. Before
 * each test, seed() clears the 6000-6999 rows and a few rows keyed outside that range, then writes
 * one data set; each test then calls a route through TestSupport.call and checks the parsed JSON.
 * The volume tests compare asked, attributed, authorized and consumed totals per unit, point,
 * usage, exploitation and city, and switch the usagesInTerritoryCalcul parameter between calls.
 * The irrigation tests read weekly series out of irrigDatas. The rows are dated in the current
 * year and the expected week indexes come from today's week, so results follow the clock, which
 * one test fixes and then restores.
 */
import TestSupport.execute
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.joda.time.{DateTime, DateTimeUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsLookupResult, JsValue, Json}

/**
 * Territory jobs through the referential module's routes; rows 6000-6999, in the current year (the irrigation
 * series follow today's week). Unit 6000 holds sub-unit 6001 and its points 6000 (usage 6007 asked 1000, attributed 800,
 * authorized 700, its counter 6200 read 1200 then 1500 at coefficient 10: 3000 consumed) and 6001 (usage 6008 asked 500).
 */
class TerritoryJobsTest {
  import TerritoryJobsTest._

  /**
   * Reseeding before each test matters because several tests delete rows or rewrite the parameter,
   * and JUnit runs the tests in no set order.
   */
  @BeforeEach
  def reset(): Unit = seed()

  @Test
  def readsVolumesOfEveryUnitByType(): Unit = {
    // Builds the body from the type and the year's start, and adds endDate only when one is given,
    // because the fold over None yields an empty object.
    def volume(volumeType: String, end: Option[DateTime] = None) = call(AGRI_TERRITORY_VOLUMES_UGES_READ,
      Json.obj("type" -> volumeType, "date" -> start.getMillis) ++ end.fold(Json.obj())(e => Json.obj("endDate" -> e.getMillis)))
    // Keeps only the row of unit UGE6000 and reduces it to its sub-unit code and volume; the
    // result is None when the route returns no such row.
    def unit(volumeType: String, end: Option[DateTime] = None) = volume(volumeType, end).as[Seq[JsValue]]
      .find(u => (u \ "idUge").asOpt[String].contains("UGE6000")).map(u => ((u \ "idSubUge").as[String], (u \ "volume").as[Double]))
    // Asked 1500 is the 1000 of usage 6007 plus the 500 of usage 6008. Consumed 3000 is (1500 −
    // 1200) × 10 from the two counter readings, and it is read with an end date because without
    // one the route answers an error.
    assertEquals(Seq(Some(("SUB6001", 1500d)), Some(("SUB6001", 800d)), Some(("SUB6001", 700d)), Some(("SUB6001", 3000d))),
      Seq(unit("asked"), unit("attributed"), unit("authorized"), unit("consumed", Some(end))))
    // The irrigEfficiency type gives an array holding one empty string rather than unit rows.
    assertEquals(Json.arr(""), volume("irrigEfficiency"))
    // Consumed without endDate and an unknown type both reply with an object carrying error 400.
    assertEquals(Seq(400, 400), Seq(volume("consumed"), volume("other")).map(r => (r \ "error").as[Int]))
  }

  @Test
  def readsVolumesOfOneUnit(): Unit = {
    // Queries sub-unit 6001 over the whole seeded year.
    val volumes = call(AGRI_TERRITORY_VOLUMES_UGE_READ, Json.obj("id" -> 6001, "date" -> start.getMillis, "endDate" -> end.getMillis))
    // These are the same totals as the per-type route, read here from one object; note that the
    // key authorisedVolume is spelt with an s.
    assertEquals(Seq(1500d, 800d, 700d, 3000d),
      Seq("askedVolume", "attributedVolume", "authorisedVolume", "consumedVolume").map(k => (volumes \ k).as[Double]))
    // a unit without any volume
    val empty = call(AGRI_TERRITORY_VOLUMES_UGE_READ, Json.obj("id" -> 6002, "date" -> start.getMillis, "endDate" -> end.getMillis))
    // Unit 6002 has no installations, so the keys are absent rather than zero.
    assertEquals(Seq(None, None), Seq("askedVolume", "consumedVolume").map(k => (empty \ k).asOpt[Double]))
  }

  @Test
  def readsUnitVolumesByPointUsageSamplerAndCity(): Unit = {
    // Rewrites the usage filter, calls the all-volumes route and flattens each of the four lists
    // into one string per row.
    def all(usages: String, id: Int = 6001) = {
      // Deleting before inserting leaves exactly one row for the key, whatever an earlier call
      // wrote.
      execute("delete from parametres where parametre = 'usagesInTerritoryCalcul'",
        s"insert into parametres values ('usagesInTerritoryCalcul', 'SIEAU', '$usages')")
      // The value "volumes" of volumesShow asks for the volume lists.
      val r = call(AGRI_TERRITORY_VOLUMES_UGE_ALL_READ, Json.obj("id" -> id, "date" -> start.getMillis, "endDate" -> end.getMillis,
        "params" -> Json.obj("volumesShow" -> "volumes")))
      // With that option, the irrigation block is left out.
      assertTrue((r \ "irrigDatas").isEmpty)
      // Each field becomes its JSON text, so strings keep their quotes, and a missing field
      // becomes None.
      def rows(key: String, fields: String*) = (r \ key).as[Seq[JsValue]].map(v => fields.map(f => (v \ f).asOpt[JsValue].map(_.toString)))
      // Flattening drops the missing fields before joining, so "\"PT6001\" 500" means point PT6001
      // only has an asked volume.
      Seq(rows("pointsVolumes", "code", "askedVolume", "attributedVolume", "authorizedVolume", "consumedVolume"),
        rows("usagesVolumes", "usage", "askedVolume", "consumedVolume"), rows("samplersVolumes", "code", "askedVolume", "consumedVolume"),
        rows("citiesVolumes", "inseeCode", "askedVolume", "attributedVolume", "authorizedVolume", "consumedVolume"))
        .map(_.map(_.flatten.mkString(" ")))
    }
    // Filtered to usage 6007, only point PT6000 and the Irrigation usage count, so the
    // exploitation and the city ask 1000.
    assertEquals(Seq(Seq("\"PT6000\" 1000 800 700 3000"), Seq("\"Irrigation\" 1000 3000"), Seq("\"EXP6000\" 1000 3000"),
      Seq("\"96000\" 1000 800 700 3000")), all("6007"))
    // With "all", usage 6008 adds point PT6001 with 500 asked, and the exploitation and city sum
    // to 1000 + 500 = 1500; attributed, authorized and consumed stay those of point 6000.
    assertEquals(Seq(Seq("\"PT6000\" 1000 800 700 3000", "\"PT6001\" 500"), Seq("\"Abreuvement\" 500", "\"Irrigation\" 1000 3000"),
      Seq("\"EXP6000\" 1500 3000"), Seq("\"96000\" 1500 800 700 3000")), all("all"))
    // the main unit's cities, through the points' unit code
    assertEquals(Seq("\"96000\" 1500 800 700 3000"), all("all", 6000)(3))
  }

  /**
   * Calls the same route with volumesShow "irrigEfficiency" to get the irrigDatas block; the unit
   * defaults to sub-unit 6001.
   */
  def irrigDatas(id: Int = 6001): JsLookupResult = call(AGRI_TERRITORY_VOLUMES_UGE_ALL_READ, Json.obj("id" -> id, "date" -> start.getMillis,
    "endDate" -> end.getMillis, "params" -> Json.obj("volumesShow" -> "irrigEfficiency"))) \ "irrigDatas"

  @Test
  def computesIrrigationEfficiencySeries(): Unit = {
    val irrig = irrigDatas()
    // Series are indexed from zero, so week w sits at index w − 1. In week 1, hydrometry 5 is (4 +
    // 6) / 2, rain 15 is 10 × 0.75 + 30 × 0.25, the 14 is 12 × 0.75 + 20 × 0.25, and the 3 is 4 ×
    // 0.75 from station 6400 alone.
    def week(series: String, w: Int) = (irrig \ series \ (w - 1) \ "value").asOpt[Double]
    // hydrometry: the week's mean; pluviometry: the stations weighted 0.75 / 0.25 (rain 4 + 6 on one day at 6400, 30 at 6401)
    assertEquals(Seq(Some(5d), Some(15d), Some(14d), Some(3d), None),
      Seq(week("hydrosDatas", 1), week("rainDatas", 1), week("tempDatas", 1), week("etpDatas", 1), week("rainDatas", 2)))
    // agronomy: script outputs, cumulated rain, irrigation share 5 / (5 + 15), consumption over the authorized 700
    val actualWeek = DateTime.now.getWeekOfWeekyear
    // The 20, 5 and 3 are the values of the seeded RSEAU_TERRITORY_RESULT row, and 80 is that of
    // RSEAU_CHRONO_TENSION. Cumulative need and rain stand at 20 and 15 in week 2, and 25 is 5 /
    // 20 × 100. The current week's 428.57 is 3000 / 700 × 100 rounded to two decimals, while week
    // 1 holds 0.
    assertEquals(Seq(Some(20d), Some(5d), Some(3d), Some(20d), Some(15d), Some(25d), Some(80d), Some(0d), Some(428.57)),
      Seq(week("waterRequirement", 1), week("irrigation", 1), week("ETR", 1), week("waterRequirementCumulative", 2),
        week("accumulatedPrecipitation", 2), week("percentNeedCoveredByIrrigation", 1), week("chronotension", 1),
        week("allowedVolume", 1), week("allowedVolume", actualWeek)))
    // The allowedVolume series has no value after the current week.
    assertEquals(None, week("allowedVolume", actualWeek + 1))
    // piezometry: sensor 1's weekly maximum; Vigilance (14, but 10 every month) is not crossed, Alerte (15) is;
    // the IPS result of 6500 (not that of 6501) within 15 days gives the trend
    val piezo = irrig \ "piezos" \ 0
    // Only the piezometer linked to the unit in aep_uge_stations, 6500, appears, under its code
    // from piezometres.
    assertEquals("BSS6500", (piezo \ "code").as[String])
    // The value 12 is the larger of the sensor-1 readings 12 and 8; the sensor-2 value 50 is left
    // out. The trend colour and threshold name come from the 6500 result dated five days after
    // week1.
    assertEquals(Seq("12", "\"red\"", "\"Alerte (< 15.0)\"", "\"orange\"", "\"Bas\""),
      Seq("value", "color", "tooltip", "trendColor", "thresholdName").map(k => (piezo \ "datas" \ 0 \ k).get.toString))
    // No reading falls in week 2, so that entry has no value.
    assertTrue((piezo \ "datas" \ 1 \ "value").isEmpty)
    // without any authorized volume for the year, no consumption share
    execute("delete from agri_prel_volumes where codeinstallation = 6000")
    // Point 6000 holds the only agri_prel_volumes row, so this removes every authorized volume of
    // the unit.
    val withoutVolume = irrigDatas()
    // Index actualWeek − 1 is the current week; the water requirement does not depend on the
    // volumes and stays 20.
    assertEquals(Seq(None, Some(20d)), Seq(withoutVolume \ "allowedVolume" \ (actualWeek - 1), withoutVolume \ "waterRequirement" \ 0)
      .map(v => (v \ "value").asOpt[Double]))
  }

  @Test
  def computesIrrigationSeriesOfAUnitWithoutPointsNorRainAndInTheLastWeek(): Unit = {
    // Removes the script outputs, so the series built from them have no values.
    execute("delete from iaeau_mesures_generiques where typeobjet = 'GLOBAL'")
    // Unit 6002 appears in no seeded table, so it has neither points nor stations.
    val irrig = irrigDatas(6002)
    // Neither the consumption share nor the irrigation share has a first-week value.
    assertEquals(Seq(None, None), Seq("allowedVolume", "percentNeedCoveredByIrrigation").map(s => (irrig \ s \ 0 \ "value").asOpt[Double]))
    // in the last ISO week of the year the past window takes in every week
    DateTimeUtils.setCurrentMillisFixed(new DateTime(year, 12, 28, 12, 0).getMillis)
    // 28 December always falls in the last ISO week of its year, and index 51 is week 52. The
    // finally block puts the system clock back so that later tests see today's date even when the
    // assertion fails.
    try assertEquals(Some(428.57), (irrigDatas() \ "allowedVolume" \ 51 \ "value").asOpt[Double])
    finally DateTimeUtils.setCurrentMillisSystem()
  }
}

/**
 * Holds the shared fixtures: the seeded year and its bounds, the dates the measures are stamped
 * with, and the seed itself.
 */
object TerritoryJobsTest {
  /**
   * Read once when the object loads, so a run that spans New Year keeps the first year.
   */
  val year: Int = DateTime.now.getYear
  val start = new DateTime(year, 1, 1, 0, 0)
  /**
   * Midnight at the start of 31 December; the tests send it as endDate.
   */
  val end = new DateTime(year, 12, 31, 0, 0)
  // Wednesday and Sunday of week 1, numbered as the irrigation series number weeks
  val week1: DateTime = new DateTime().withYear(year).withWeekOfWeekyear(1).withDayOfWeek(3).withTimeAtStartOfDay
  /**
   * The last minute of week 1's Sunday; the second counter reading, 30 seconds later, is still on
   * that day.
   */
  val sunday1: DateTime = week1.withDayOfWeek(7).withTime(23, 59, 0, 0)

  /**
   * Formats a date as a quoted SQL literal in the date's own time zone.
   */
  def ts(d: DateTime): String = s"'${d.toString("yyyy-MM-dd HH:mm:ss")}'"

  /**
   * Every call goes to the referential module's handlers.
   */
  def call(key: String, body: JsValue): JsValue = TestSupport.call(TestSupport.referential, key, body)

  /**
   * Deletes before inserting, so rows left by an earlier run or test are rebuilt the same way.
   */
  def seed(): Unit = {
    // Each entry is a table and its key column, split on the space and turned into a delete of
    // keys 6000 to 6999.
    execute(Seq("aep_uge codeuge", "aep_installations codeinstallation", "agri_enquetes id", "agri_prel codeinstallation",
      "agri_usages idusage", "codes_sandre code", "agri_prel_usages_previ idusageprevi", "agri_prel_volumes codeinstallation", "agri_exploitations codeexploitation",
      "intervenants codeintervenant", "agri_exploitations_points_prelevements codeinstallation", "mat_divers_situations id",
      "mat_comptages codeinstallation", "mat_chroniques idmateriel", "aep_uge_stations codeuge", "hydrometrie_mesures codestation",
      "pluviometrie_mesures codestation", "piezometrie_mesures codestation", "piezometres codepiezometre", "situations_cartes id",
      "situations_cartes_resultats idsituation").map(_.split(" ")).map(t => s"delete from ${t(0)} where ${t(1)} between 6000 and 6999"): _*)
    // These rows are keyed outside the 6000-6999 range, so they are deleted by their own key. In
    // the inserts, the station weights 0.75 and 0.25 feed the weighted series, and counter
    // coefficient 10 turns the 300 rise into 3000.
    execute("delete from communes where codecommune = '96000'", "delete from stations_seuils where code = 'BSS6500'",
      "delete from iaeau_mesures_generiques where typeobjet = 'GLOBAL'", "delete from parametres where parametre = 'usagesInTerritoryCalcul'",
      "insert into aep_uge values (6000, 'UGE6000', 'Unit'), (6001, 'SUB6001', 'Sub-unit')",
      "insert into aep_installations (codeinstallation, identifiant, nom, codecommune, codeuge, codesousuge) values " +
        "(6000, 'PT6000', 'Point A', '96000', 6000, 6001), (6001, 'PT6001', 'Point B', '96000', 6000, 6001)",
      "insert into communes values ('96000', 'Ville')",
      s"insert into agri_enquetes values (6000, 'Survey', $year, 1, 'S6000')",
      "insert into agri_prel (codeinstallation, typeprelevement) values (6000, 1), (6001, 1)",
      "insert into agri_usages values (6007, 'Irrigation', 6001), (6008, 'Abreuvement', 6001)",
      "insert into codes_sandre values ('USAGES.CATEGORIE', 6001, 'Agricole')",
      "insert into agri_prel_usages_previ (idusageprevi, enqueteid, idexploitation, codeinstallation, idusage, volumedemandeannuel, anneedemande) " +
        s"values (6000, 6000, 6000, 6000, 6007, 1000, $year), (6001, 6000, 6000, 6001, 6008, 500, $year)",
      s"insert into agri_prel_volumes (idexploitation, codeinstallation, anneedemande, idenquete, volumeattribue, volumeautorise) values (6000, 6000, $year, 6000, 800, 700)",
      "insert into agri_exploitations values (6000, 'EXP6000', 6000, null)",
      "insert into intervenants (codeintervenant, nom, codecommune) values (6000, 'Farmer', '96000')",
      "insert into agri_exploitations_points_prelevements values (6000, 6000, 1), (6000, 6001, 1)",
      // a pump on point 6000 since the year before, and its counter with open dates
      s"insert into mat_divers_situations (id, typesite, codesite, datesituation) values (6100, 7, 6000, '${year - 1}-06-01'), (6200, 8, 6100, null)",
      "insert into mat_comptages values (6200, 10)",
      s"insert into mat_chroniques values (6200, 'divers', 2, ${ts(sunday1)}, null, 1200), (6200, 'divers', 2, ${ts(sunday1.plusSeconds(30))}, null, 1500)",
      "insert into aep_uge_stations values (6001, 2, 6300, null, null, null, null), (6001, 4, 6400, true, true, 0.75, 0.75), " +
        "(6001, 4, 6401, true, true, 0.25, 0.25), (6001, 1, 6500, true, null, null, null)",
      s"insert into hydrometrie_mesures values (6300, -1, ${ts(week1)}, 4), (6300, -1, ${ts(week1.plusDays(1))}, 6)",
      s"insert into pluviometrie_mesures values (6400, 1, ${ts(week1)}, 4), (6400, 1, ${ts(week1.plusHours(5))}, 6), (6401, 1, ${ts(week1)}, 30), " +
        s"(6400, 5, ${ts(week1)}, 12), (6401, 5, ${ts(week1)}, 20), (6400, 3, ${ts(week1)}, 4)",
      s"insert into piezometrie_mesures values (6500, 1, -1, ${ts(week1)}, 12), (6500, 1, -1, ${ts(week1.plusDays(1))}, 8), (6500, 2, -1, ${ts(week1)}, 50)",
      "insert into piezometres values (6500, 'BSS6500')",
      "insert into stations_seuils values ('piezometry', 'BSS6500', 'Alerte', 15, 5, null), " +
        "('piezometry', 'BSS6500', 'Vigilance', 14, 3, '{10,10,10,10,10,10,10,10,10,10,10,10}')",
      "insert into situations_cartes values (6000, 'piezometry', 'IPS')",
      s"insert into situations_cartes_resultats values (6000, 'piezometry', 6500, ${ts(week1.plusDays(5))}, 'orange', 'Stable', 'Bas'), " +
        s"(6000, 'piezometry', 6501, ${ts(week1.plusDays(1))}, 'blue', 'Hausse', 'Haut')",
      s"insert into iaeau_mesures_generiques values ('GLOBAL', 0, 'RSEAU_TERRITORY_RESULT', ${ts(week1)}, 20, 5, 3, null), " +
        s"('GLOBAL', 0, 'RSEAU_CHRONO_TENSION', ${ts(week1)}, 80, null, null, null)")
  }
}
