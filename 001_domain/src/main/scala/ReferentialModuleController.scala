/*
 * Exposes the referential module's controller methods as named RPC operations by implementing the
 * RPC2 contract. The class receives eight controllers and the Play Configuration through
 * dependency injection. Its only member, initRPC2, returns the configuration, a routing name and
 * an exchange, plus a table that pairs each handler function with a routing key. The RPC2 base
 * type consumes that table, so this class holds no state and performs no dispatch itself. Adding
 * an operation means adding one tuple to the table, with a handler whose signature matches the
 * four-argument function type.
 */
import javax.inject.{Inject, Singleton}

import controllers._
import domain.exploitation.events.model.ExploitationEvent
import domain.survey.events.model.SurveyEvent
import domain.waterTurns.WaterTurnsParameters
import fr.belrabex.daeau.agri_mobile.par.domain.PAREvent
import fr.belrabex.daeau.agri_mobile.referencial.restrictions.DroughtSectorRestriction
import fr.belrabex.daeau.agri_mobile.referencial.service.ServicesSituationsParameters
import fr.belrabex.rabbitmq.api.constant.AgriRouting
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.belrabex.utils.CommonReadUtil
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * Marked singleton so the injector builds one instance, and so one handler table per application.
 * Because the constructor parameter list opens with `implicit`, every injected controller and the
 * Configuration is also an implicit value inside the class body. The controllers are only read
 * here, to take method references and some of their reader objects.
 */
@Singleton
class ReferentialModuleController @Inject()(implicit exploitationController: ExploitationController,
                                            territoryController: TerritoryController,
                                            irrigationController: IrrigationController,
                                            serviceController: ServiceController,
                                            waterTurnsController: WaterTurnsController,
                                            eventsController: EventsController,
                                            surveyController: SurveyController,
                                            declarationController: DeclarationController,
                                            configuration: Configuration) extends RPC2 {
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, AgriRouting.AGRI_REFERENTIAL_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (irrigationController.getAllTypesIrrigations _, AgriRouting.AGRI_MODES_IRRIGATION, None, None),
      (irrigationController.getTypeIrrigation _, AgriRouting.AGRI_MODE_IRRIGATION_READ, Some(CommonReadUtil.idReads.getClass), None),
      (exploitationController.calcVolumeRealPoint _, AgriRouting.AGRI_POINT_CALC_VOLUME_REAL_READ, Some(exploitationController.idAndDatesRead.getClass), None),
      (exploitationController.getAllExploitationsMaterielsRepartition _, AgriRouting.AGRI_EXPLOITATIONS_MATS_REP_ALL_READ, None, None),

      (eventsController.getAllExploitationsEvents _, AgriRouting.AGRI_EVENTS_EXPLOITATIONS_ALL_READ, None, None),
      (eventsController.getExploitationEvents _, AgriRouting.AGRI_EVENTS_EXPLOITATION_READ, Some(CommonReadUtil.idReads.getClass), None),
      (eventsController.createExploitationEvents _, AgriRouting.AGRI_EVENTS_EXPLOITATION_CREATE, Some(ExploitationEvent.format.getClass), None),
      (eventsController.getAllSurveysEvents _, AgriRouting.AGRI_EVENTS_SURVEYS_ALL_READ, None, None),
      (eventsController.getSurveyEvents _, AgriRouting.AGRI_EVENTS_SURVEY_READ, Some(CommonReadUtil.idReads.getClass), None),
      (eventsController.createSurveyEvents _, AgriRouting.AGRI_EVENTS_SURVEY_CREATE, Some(SurveyEvent.format.getClass), None),
      (eventsController.getAllPARsEvents _, AgriRouting.AGRI_EVENTS_PARS_ALL_READ, None, None),
      (eventsController.getPAREvents _, AgriRouting.AGRI_EVENTS_PAR_READ, Some(CommonReadUtil.idReads.getClass), None),
      (eventsController.createPAREvents _, AgriRouting.AGRI_EVENTS_PAR_CREATE, Some(PAREvent.writes.getClass), None),

      (serviceController.getServices _, AgriRouting.AGRI_SERVICES_ALL_READ, None, None),
      (serviceController.updateService _, AgriRouting.AGRI_SERVICE_UPDATE, Some(serviceController.userAndIdAndService.getClass), None),
      (serviceController.deleteService _, AgriRouting.AGRI_SERVICE_DELETE, Some(CommonReadUtil.idReads.getClass), None),
      (serviceController.getServiceSituations _, AgriRouting.AGRI_SERVICE_SITUATION_READ, Some(ServicesSituationsParameters.getClass), None),
      (serviceController.calculateSituationServices _, AgriRouting.AGRI_SERVICE_SITUATION_CALCULATE, Some(ServicesSituationsParameters.getClass), None),

      (waterTurnsController.getWaterTurns _, AgriRouting.AGRI_WATER_TURNS_READ, Some(WaterTurnsParameters.getClass), None),
      (waterTurnsController.updateWaterTurns _, AgriRouting.AGRI_WATER_TURNS_UPDATE, Some(waterTurnsController.waterTurns.getClass), None),
      (waterTurnsController.deleteWaterTurns _, AgriRouting.AGRI_WATER_TURNS_DELETE, Some(CommonReadUtil.idsRead.getClass), None),
      (waterTurnsController.getNewWaterTurns _, AgriRouting.AGRI_WATER_TURNS_ADD, Some(waterTurnsController.newWaterTurnsIds.getClass), None),
      (waterTurnsController.getWaterTurnsRestrictions _, AgriRouting.AGRI_WATER_TURNS_RESTRICTIONS_READ, None, None),
      (waterTurnsController.getWaterTurnsSlots _, AgriRouting.AGRI_WATER_TURNS_SLOTS_READ, None, None),

      (waterTurnsController.updateWaterTurnsRestrictions _, AgriRouting.AGRI_WATER_TURNS_RESTRICTIONS_UPDATE, Some(waterTurnsController.restrictions.getClass), None),
      (territoryController.getAllDroughtSectorsRestrictions _, AgriRouting.AGRI_DROUGHT_SECTORS_RESTRICTIONS_ALL_READ, None, None),
      (territoryController.updateDroughtSectorsRestrictions _, AgriRouting.AGRI_DROUGHT_SECTORS_RESTRICTIONS_UPDATE, Some(DroughtSectorRestriction.format.getClass), None),
      (territoryController.getVolumesSubManagementUnitByDate _, AgriRouting.AGRI_TERRITORY_VOLUMES_UGES_READ, None, None),
      (territoryController.getVolumesBySubManagementUnitByDate _, AgriRouting.AGRI_TERRITORY_VOLUMES_UGE_READ, None, None),
      (territoryController.getUgeAllVolumesByDate _, AgriRouting.AGRI_TERRITORY_VOLUMES_UGE_ALL_READ, None, None),

      (surveyController.getSurvey _, AgriRouting.AGRI_SURVEY_READ, None, None),
      (surveyController.duplicateSurvey _, AgriRouting.AGRI_SURVEY_DUPLICATE, None, None),
      (surveyController.getSurveys _, AgriRouting.AGRI_SURVEYS_ALL_READ, None, None),
      (surveyController.getSurveysWithStats _, AgriRouting.AGRI_SURVEYS_STATS_READ, None, None),
      (surveyController.updateSurvey _, AgriRouting.AGRI_SURVEY_UPDATE, None, None),
      (surveyController.updateSurveyParams _, AgriRouting.AGRI_SURVEY_PARAMS_UPDATE, None, None),
      (surveyController.createSurvey _, AgriRouting.AGRI_SURVEY_CREATE, None, None),
      (surveyController.changeAdminExploitation _, AgriRouting.AGRI_SURVEY_ADMIN_EXPLOITATION_UPDATE, None, None),
      (surveyController.deleteAdminExploitation _, AgriRouting.AGRI_SURVEY_ADMIN_EXPLOITATION_DELETE, None, None),
      (surveyController.getBreakdownRequirementsSubManagementUnit _, AgriRouting.AGRI_SURVEY_BREAKDOWN_READ, None, None),
      (surveyController.getForecastSurveyDemandBySamplingPoint _, AgriRouting.AGRI_SURVEY_FORECAST_READ, None, None),
      (surveyController.getForecastUGE _, AgriRouting.AGRI_SURVEY_FORECAST_UGE_READ, None, None),
      (surveyController.getActualUseOnSamplePointSurveys _, AgriRouting.AGRI_SURVEY_ACTUAL_USE_READ, None, None),
      (surveyController.getActualConsumptionDuringSurveyPhasesSamplingPoint _, AgriRouting.AGRI_SURVEY_ACTUAL_CONSUMPTION_READ, None, None),
      (surveyController.deleteSurvey _, AgriRouting.AGRI_SURVEY_DELETE, None, None),
      (surveyController.getDataExportFullSurvey _, AgriRouting.AGRI_SURVEY_EXPORT_FULL_READ, None, None),
      (surveyController.controlSurveyDeclarations _, AgriRouting.AGRI_SURVEY_DECLARATIONS_CONTROL, None, None),
      (surveyController.recalculateVolumesPreviSurvey _, AgriRouting.AGRI_SURVEY_VOLUMES_PREVI_CALCULATE, None, None),
      (surveyController.validateAuthorizedVolumesSurvey _, AgriRouting.AGRI_SURVEY_AUTHORIZED_VOLUMES_VALIDATE, None, None),
      (surveyController.getSummarySurveys _, AgriRouting.AGRI_SURVEYS_SUMMARY_READ, None, None),
      (surveyController.calcSurveyExploitationConsumption _, AgriRouting.AGRI_SURVEY_EXPLOITATION_CONSUMPTION_READ, None, None),

      (declarationController.getDeclarationById _, AgriRouting.AGRI_DECLARATION_READ, None, None),
      (declarationController.getDeclarationFromIdExploitation _, AgriRouting.AGRI_DECLARATION_EXPLOITATION_READ, None, None),
      (declarationController.getLastDeclarationFromIdExploitation _, AgriRouting.AGRI_DECLARATION_LAST_STATS_READ, None, None),
      (declarationController.getDeclarationsWithStatsFromIdExploitation _, AgriRouting.AGRI_DECLARATIONS_STATS_READ, None, None),
      (declarationController.updateDeclaration _, AgriRouting.AGRI_DECLARATION_UPDATE, None, None),
      (declarationController.getUpdatedContributors _, AgriRouting.AGRI_DECLARATION_CONTRIBUTORS_READ, None, None),
      (declarationController.updateUpdatedContributor _, AgriRouting.AGRI_DECLARATION_CONTRIBUTOR_UPDATE, None, None),
      (declarationController.updateUpdatedContributors _, AgriRouting.AGRI_DECLARATION_CONTRIBUTORS_UPDATE, None, None),
      (declarationController.getCalculatedVolume _, AgriRouting.AGRI_DECLARATION_CALCULATED_VOLUME_READ, None, None),
      (declarationController.validateDeclarations _, AgriRouting.AGRI_DECLARATIONS_VALIDATE, None, None)
   ))
  }
}
