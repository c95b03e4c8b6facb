/*
 * Drives the declaration routes end to end. Each test reseeds the shared rows, sends JSON through
 * call (optionally as a given user), checks the reply and reads the tables back with rows.
 * Failures come back as an object whose error field holds 404 for an unknown id or 400 for a body
 * missing required fields.
 */
import SurveyJobsTest.{call, execute, rows}
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}

/** Declaration jobs through the referential module's routes, on SurveyJobsTest's rows. */
class DeclarationJobsTest {

  @BeforeEach
  def reset(): Unit = SurveyJobsTest.seed()

  @Test
  def readsDeclarations(): Unit = {
    val declaration = call(AGRI_DECLARATION_READ, Json.obj("id" -> 4001))
    assertEquals((4001, 4001, Seq(4001)), ((declaration \ "idExploitation").as[Int], (declaration \ "idSurvey").as[Int],
      (declaration \ "linkPoints" \\ "idInstallation").map(_.as[Int])))
    assertEquals(404, (call(AGRI_DECLARATION_READ, Json.obj("id" -> 4999)) \ "error").as[Int])
    // the exploitation's declaration is that of its latest survey
    assertEquals(4002, (call(AGRI_DECLARATION_EXPLOITATION_READ, Json.obj("user" -> "x", "id" -> 4001)) \ "idDeclaration").as[Int])
    assertEquals(404, (call(AGRI_DECLARATION_EXPLOITATION_READ, Json.obj("user" -> "x", "id" -> 4999)) \ "error").as[Int])
    // Declaration 4002 is both the exploitation's declaration and its last stats entry, with
    // survey year 2025.
    assertEquals((4002, 2025), {
      val last = call(AGRI_DECLARATION_LAST_STATS_READ, Json.obj("id" -> 4001)); ((last \ "idDeclaration").as[Int], (last \ "surveyYear").as[Int])
    })
    assertEquals(404, (call(AGRI_DECLARATION_LAST_STATS_READ, Json.obj("id" -> 4999)) \ "error").as[Int])
    // the requested volume leaves out the current-year usage (40)
    val all = call(AGRI_DECLARATIONS_STATS_READ, Json.obj("id" -> 4001)).as[Seq[JsValue]]
    // Stats come newest first: 4002 has no points and no requested volume (None), while 4001 has
    // one point and 100.
    assertEquals(Seq((4002, 0, None), (4001, 1, Some(100d))), all.map(d => ((d \ "idDeclaration").as[Int], (d \ "nbPoints").as[Int],
      (d \ "requestedVolume").asOpt[Double])))
  }

  @Test
  def updatesDeclarationWithEvent(): Unit = {
    val declaration = Json.obj("idDeclaration" -> 4001, "idExploitation" -> 4001, "lastStep" -> 3, "comment" -> "seen",
      "linkPoints" -> Json.arr(Json.obj("idInstallation" -> 4001, "stateCode" -> 3), Json.obj("idInstallation" -> 4002, "stateCode" -> 1)))
    // The third argument sets the acting user, which lands in loginmaj. The expected count of 3 is
    // for a body carrying one declaration and two link points.
    assertEquals(3, (call(AGRI_DECLARATION_UPDATE, Json.obj("user" -> "x", "declaration" -> declaration), "sj-farmer") \ "update").as[Int])
    assertEquals(Seq("3 seen sj-farmer"), rows("select derniereetape || ' ' || commentaires || ' ' || loginmaj from agri_declarations where id = 4001"))
    assertEquals(Seq("4001 3", "4002 1"), rows("select codeinstallation || ' ' || codeetat from agri_declarations_pt_prel where codeexploitation = 4001 order by 1"))
    assertEquals(Seq("declaration 4001 sj-farmer"), rows("select typeassocie || ' ' || idassocie || ' ' || loginmaj from evenements_agri_exploitations where codeexploitation = 4001"))
    val unknown = Json.obj("user" -> "x", "declaration" -> (declaration ++ Json.obj("idDeclaration" -> 4999)))
    assertEquals(404, (call(AGRI_DECLARATION_UPDATE, unknown) \ "error").as[Int])
    val withoutExploitation = Json.obj("user" -> "x", "declaration" -> (declaration - "idExploitation"))
    assertEquals(400, (call(AGRI_DECLARATION_UPDATE, withoutExploitation) \ "error").as[Int])
    // There is still only one event, so neither the 404 call nor the 400 call logged another.
    assertEquals(Seq("1"), rows("select count(*) from evenements_agri_exploitations where codeexploitation = 4001"))
  }

  @Test
  def readsAndUpdatesUpdatedContributors(): Unit = {
    val contributor = Json.obj("idSurvey" -> 4001, "idExploitation" -> 4001, "idContributor" -> 4001, "name" -> "Durand")
    // Writing the same survey, exploitation and contributor twice returns 1 each time, and the
    // batch of two returns 2.
    assertEquals(1, call(AGRI_DECLARATION_CONTRIBUTOR_UPDATE, contributor).as[Int])
    assertEquals(1, call(AGRI_DECLARATION_CONTRIBUTOR_UPDATE, contributor ++ Json.obj("email" -> "d@x")).as[Int])
    val both = Json.arr(contributor ++ Json.obj("phone" -> "01"), contributor ++ Json.obj("idContributor" -> 4002))
    assertEquals(2, call(AGRI_DECLARATION_CONTRIBUTORS_UPDATE, Json.obj("contributors" -> both)).as[Int])
    // A single element without the identifying fields turns the whole batch into a 400 error.
    assertEquals(400, (call(AGRI_DECLARATION_CONTRIBUTORS_UPDATE, Json.obj("contributors" -> (both :+ Json.obj("name" -> "x")))) \ "error").as[Int])
    val read = call(AGRI_DECLARATION_CONTRIBUTORS_READ, Json.obj("id" -> 4001)).as[Seq[JsValue]]
    // 4001 keeps the phone from the batch, while 4002, written without one, reads back None.
    assertEquals(Seq((4001, Some("01")), (4002, None)), read.map(c => ((c \ "idContributor").as[Int], (c \ "phone").asOpt[String])))
  }

  @Test
  def calculatesUsageVolume(): Unit = {
    val usage = Json.obj("idCulture" -> 4001, "area" -> 2, "nbRotation" -> 1)
    // The expected 3000 comes from the seeded culture and unit 4001, for an area of 2 and one
    // rotation.
    assertEquals(3000d, call(AGRI_DECLARATION_CALCULATED_VOLUME_READ, Json.obj("uge" -> 4001, "usage" -> usage)).as[Double])
  }

  @Test
  def validatesDeclarations(): Unit = {
    execute("insert into agri_declarations_intervenants_maj(enqueteid, codeexploitation, codeintervenant, nom) values (4001, 4001, 4001, 'Durand')")
    val volume = Json.obj("idExploitation" -> 4001, "idInstallation" -> 4001, "idUsagePrevi" -> 4001, "year" -> 2024, "attributedVolume" -> 90)
    // Sends survey 4001's validation as sj-agent with one volume attribution and two declaration
    // ids, merges any option flags into the body, and returns the update count.
    def validate(options: (String, Boolean)*) = (call(AGRI_DECLARATIONS_VALIDATE, Json.obj("idSurvey" -> 4001, "declarationVolumes" -> Json.arr(volume),
      "declarationIds" -> Json.arr(Json.obj("idDeclaration" -> 4001, "comment" -> "ok"), Json.obj("idDeclaration" -> 4002))) ++
      Json.obj(options.map { case (k, v) => k -> Json.toJsFieldJsValueWrapper(v) }: _*), "sj-agent") \ "update").as[Int]
    // Renders declaration 4001 as the contributor name, then validator and comment (or '-' while
    // unvalidated), then the survey's attributed volumes. The '-' appears because concatenating a
    // NULL loginvalidation yields NULL, which coalesce replaces.
    def state = rows("select (select nom from intervenants where codeintervenant = 4001) || ' ' || coalesce(loginvalidation || ' ' || commentaires, '-') || ' ' || " +
      "(select string_agg(volumeattribue::text, ',') from agri_prel_volumes where idenquete = 4001) from agri_declarations where id = 4001").head
    // the declaration of another survey (4002) is left out
    assertEquals(1, validate("contactsOnly" -> true, "ignoreVolumes" -> false))
    // contactsOnly writes only the pending contributor name: the declaration stays unvalidated and
    // the volume stays at its seeded 80.
    assertEquals("Durand - 80", state)
    // ignoreVolumes validates the declaration with its comment but still leaves the volume at 80,
    // for 2 updates.
    assertEquals(2, validate("ignoreVolumes" -> true))
    assertEquals("Durand sj-agent ok 80", state)
    // Without options everything is written: 90 replaces 80 and the count reaches 3.
    assertEquals(3, validate())
    assertEquals("Durand sj-agent ok 90", state)
  }
}
