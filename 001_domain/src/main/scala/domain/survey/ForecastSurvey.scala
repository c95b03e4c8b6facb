/*
 * Models one forecast survey entry as a case class of sixty-three optional fields and offers two
 * ways to build it: a JSON format for request and response bodies, and an Anorm row parser for SQL
 * results. The parser reads result columns 1 to 63 by position, in the same order as the case
 * class fields. It then takes apart the chained ~ values with a pattern match and passes them to
 * the constructor. Both conversions depend on that field order, so adding or moving a field means
 * changing the class, the getter chain and the pattern together. A separate reader pulls only an
 * integer id out of a JSON body.
 */
package domain.survey

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.~
import anorm.SqlParser.get
import play.api.libs.json._

/**
 * Every field is an Option, so a NULL column gives None instead of a parse failure. Field number
 * n, counted from 1, is filled from result column n; for example, PAM is the 53rd field and comes
 * from column 53 as a Boolean.
 */
case class ForecastSurvey(survey: Option[String],
                          year: Option[Int],
                          codification: Option[String],
                          id: Option[String],
                          description: Option[String],
                          culture: Option[String],
                          familyCulture: Option[String],
                          surface: Option[Double],
                          annualDemandVolume: Option[Double],
                          username: Option[String],
                          siret: Option[String],
                          structureType: Option[String],
                          municipalityCode: Option[String],
                          municipalityName: Option[String],
                          location: Option[String],
                          cadastralParcel: Option[String],
                          parcel: Option[String],
                          section: Option[String],
                          watershed: Option[String],
                          idUge: Option[String],
                          nameUge: Option[String],
                          idUnderUge: Option[String],
                          nameUnderUge: Option[String],
                          aquifer: Option[String],
                          sampleType: Option[String],
                          sampleNature: Option[String],
                          groundType: Option[String],
                          groundDepth: Option[String],
                          numberRotation: Option[Int],
                          irrigationMethod: Option[String],
                          sollication: Option[String],
                          comment: Option[String],
                          x: Option[Double],
                          y: Option[Double],
                          projection: Option[String],
                          volumeDistribution: Option[String],
                          actualStatus: Option[String],
                          surveyStatus: Option[String],
                          period: Option[String],
                          seasons: Option[String],
                          allocatedVolume: Option[Double],
                          authorizedVolume: Option[Double],
                          comments: Option[String],
                          advancement: Option[String],
                          idUsagePrevi: Option[Long],
                          repLegal: Option[String],
                          postalCodeRep: Option[String],
                          cityRep: Option[String],
                          addressRep: Option[String],
                          complAddressRep: Option[String],
                          workDepth: Option[Double],
                          idInstallation: Option[Long],
                          PAM: Option[Boolean],
                          specificPrescriptions: Option[Boolean],
                          lowWaterVolume: Option[Double],
                          volumesMonths: Option[String],
                          pumps: Option[String],
                          noserie: Option[String],
                          inUseFlow: Option[String],
                          maxFlow: Option[String],
                          capacity: Option[String],
                          detentions: Option[String],
                          detentionType: Option[String])

/**
 * Holds the conversions into ForecastSurvey from JSON and from SQL rows, plus a standalone id
 * reader.
 */
object ForecastSurvey {

  /**
   * Jsonx builds both reading and writing from the case class constructor, so the JSON keys follow
   * the field names as written, including PAM in capitals. The imported encoder is the implicit
   * that Jsonx looks for while building this format, and removing that import stops it from
   * compiling.
   */
  implicit val forecastSurveyFormat: Format[ForecastSurvey] = Jsonx.formatCaseClass[ForecastSurvey]

  /**
   * Combines the per-column getters into a single row parser for ForecastSurvey. It is meant for
   * queries whose select list puts the columns in exactly this order, since it ignores column
   * names.
   */
  val parser = {
    // Columns are read by 1-based position. A NULL column becomes None, and a non-NULL value
    // becomes Some of the converted value; for example, 2021 in column 2 gives year = Some(2021).
    // If a column is missing, or holds a value Anorm cannot convert to the requested type (such as
    // text in the Int column 29), the whole row fails to parse.
    get[Option[String]](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[Double]](8) ~
      get[Option[Double]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[Int]](29) ~
      get[Option[String]](30) ~
      get[Option[String]](31) ~
      get[Option[String]](32) ~
      get[Option[Double]](33) ~
      get[Option[Double]](34) ~
      get[Option[String]](35) ~
      get[Option[String]](36) ~
      get[Option[String]](37) ~
      get[Option[String]](38) ~
      get[Option[String]](39) ~
      get[Option[String]](40) ~
      get[Option[Double]](41) ~
      get[Option[Double]](42) ~
      get[Option[String]](43) ~
      get[Option[String]](44) ~
      get[Option[Long]](45) ~
      get[Option[String]](46) ~
      get[Option[String]](47) ~
      get[Option[String]](48) ~
      get[Option[String]](49) ~
      get[Option[String]](50) ~
      get[Option[Double]](51) ~
      get[Option[Long]](52) ~
      get[Option[Boolean]](53) ~
      get[Option[Boolean]](54) ~
      get[Option[Double]](55) ~
      get[Option[String]](56) ~
      get[Option[String]](57) ~
      get[Option[String]](58) ~
      get[Option[String]](59) ~
      get[Option[String]](60) ~
      get[Option[String]](61) ~
      get[Option[String]](62) ~
      get[Option[String]](63) map {
      // The ~ chain nests to the left, and this pattern takes it apart in the same left-to-right
      // order, so each name here matches its column by position. The 53rd value is bound as pam in
      // lower case because Scala would treat an upper-case name in a pattern as a constant to
      // compare against, not a new variable.
      case survey ~ year ~ codification ~ id ~ description ~ culture ~ familyCulture ~ surface ~ annualDemandVolume ~
        username ~ siret ~ structureType ~ municipalityCode ~ municipalityName ~ location ~ cadastralParcel ~
        parcel ~ section ~ watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ aquifer ~ sampleType ~
        sampleNature ~ groundType ~ groundDepth ~ numberRotation ~ irrigationMethod ~ sollication ~ comment ~ x ~
        y ~ projection ~ volumeDistribution ~ actualStatus ~ surveyStatus ~ period ~ seasons ~ allocatedVolume ~
        authorizedVolume ~ comments ~ advancement ~ idUsagePrevi ~ repLegal ~ postalCodeRep ~ cityRep ~ addressRep ~
        complAddressRep ~ workDepth ~ idInstallation ~ pam ~ specificPrescriptions ~ lowWaterVolume ~ volumesMonths ~
        pumps ~ noserie ~ inUseFlow ~ maxFlow ~ capacity ~ detentions ~ detentionType => ForecastSurvey(
        survey,
        year,
        codification,
        id,
        description,
        culture,
        familyCulture,
        surface,
        annualDemandVolume,
        username,
        siret,
        structureType,
        municipalityCode,
        municipalityName,
        location,
        cadastralParcel,
        parcel,
        section,
        watershed,
        idUge,
        nameUge,
        idUnderUge,
        nameUnderUge,
        aquifer,
        sampleType,
        sampleNature,
        groundType,
        groundDepth,
        numberRotation,
        irrigationMethod,
        sollication,
        comment,
        x,
        y,
        projection,
        volumeDistribution,
        actualStatus,
        surveyStatus,
        period,
        seasons,
        allocatedVolume,
        authorizedVolume,
        comments,
        advancement,
        idUsagePrevi,
        repLegal,
        postalCodeRep,
        cityRep,
        addressRep,
        complAddressRep,
        workDepth,
        idInstallation,
        pam,
        specificPrescriptions,
        lowWaterVolume,
        volumesMonths,
        pumps,
        noserie,
        inUseFlow,
        maxFlow,
        capacity,
        detentions,
        detentionType
      )
    }
  }

  /**
   * Reads only the top-level "id" key as an Int, separately from forecastSurveyFormat. It yields a
   * JsError if the key is missing or its value is not a JSON number that fits an Int.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]

}
