/*
 * Reads the db.default settings into one Play Database. It binds that database and the
 * Configuration as fixed instances in a Guice injector. From that injector it takes the PAR and
 * referential controllers and starts their RPC listeners.
 */
import com.google.inject.{AbstractModule, Guice, Injector}
import com.typesafe.config.ConfigFactory
import play.api.Configuration
import play.api.db.{Database, Databases}

/**
 * Starts the service: builds the injector on application.conf, then serves both RPC modules from RabbitMQ.
 */
object Main {
  def injector(configuration: Configuration = Configuration(ConfigFactory.load())): Injector = {
    // If any of the four db.default keys is missing, configuration.get throws here, before the
    // injector exists.
    val database = Databases(
      configuration.get[String]("db.default.driver"),
      configuration.get[String]("db.default.url"),
      config = Map(
        "username" -> configuration.get[String]("db.default.username"),
        "password" -> configuration.get[String]("db.default.password")))
    Guice.createInjector(new AbstractModule {
      override def configure(): Unit = {
        bind(classOf[Configuration]).toInstance(configuration)
        bind(classOf[Database]).toInstance(database)
      }
    })
  }

  def start(injector: Injector): Unit = {
    injector.getInstance(classOf[PARModuleController]).startRPC2()
    injector.getInstance(classOf[ReferentialModuleController]).startRPC2()
  }

  def main(args: Array[String]): Unit = {
    start(injector())
    println("Agricultural water service started")
  }
}
