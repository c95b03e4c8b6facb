// Stand-in for the station service's map-situation RPC: it answers the indicator results stored in situations_cartes_resultats.
package fr.belrabex.daeau.station.mapSituation

import anorm.SqlParser.{get, int}
import anorm._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class MapSituationRPC @Inject()(database: Database) {
  private val parser: RowParser[(Int, MapSituationResult)] =
    int("codestation") ~ get[Option[DateTime]]("dateindicateur") ~ get[Option[String]]("couleurtendance") ~
      get[Option[String]]("libelletendance") ~ get[Option[String]]("nomseuil") map {
      case stationId ~ indicatorDate ~ trendColor ~ trendLabel ~ thresholdName =>
        (stationId, MapSituationResult(indicatorDate, trendColor, trendLabel, thresholdName))
    }

  /**
   * The results of the map situation for the stations asked (all when None), dated up to date (any
   * when None), in date order.
   */
  def getMapSItuationResults(mapSituation: MapSituation, stationType: String, date: Option[DateTime],
                             stationIds: Option[Seq[Int]]): Seq[MapSituationResult] = database.withConnection { implicit c =>
    SQL"""select codestation, dateindicateur, couleurtendance, libelletendance, nomseuil
          from situations_cartes_resultats
          where idsituation = ${mapSituation.id} and typestation = $stationType
            and dateindicateur <= coalesce(${date.map(_.toDate)}, dateindicateur)
          order by dateindicateur""".as(parser.*)
  }.collect { case (stationId, result) if stationIds.forall(_.contains(stationId)) => result }
}
