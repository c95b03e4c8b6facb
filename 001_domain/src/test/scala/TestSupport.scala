import fr.belrabex.rabbitmq.api.RPC2
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

/** The injector that Main builds, the modules' routes, and SQL on the test database. */
object TestSupport {
  lazy val injector = Main.injector()
  lazy val database: Database = injector.getInstance(classOf[Database])
  lazy val referential: ReferentialModuleController = injector.getInstance(classOf[ReferentialModuleController])
  lazy val par: PARModuleController = injector.getInstance(classOf[PARModuleController])

  /** Calls the handler that the module registers under the routing key and parses its reply. */
  def call(module: RPC2, key: String, body: JsValue, user: String = "admin"): JsValue =
    Json.parse(module.initRPC2()._4.find(_._2 == key).get._1(body, Map.empty, "AGRI", user))

  def execute(statements: String*): Unit = database.withConnection { c =>
    statements.foreach(statement => c.createStatement().execute(statement))
  }

  /** The first column of each row the query returns, as text. */
  def column(query: String): Seq[String] = database.withConnection { c =>
    val rs = c.createStatement().executeQuery(query)
    Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
  }
}
