/*
 * Binds the handler methods of an injected PARController to AgriRouting keys so that the RPC2 base
 * it extends can serve them, covering scenarios, PARs, rule scenarios and PAR validation. The
 * single method, initRPC2, returns the injected Configuration, the AGRI_PAR_RPC key,
 * RoutingStore's RPC exchange, and one tuple per handler. Each handler takes a JsValue, a
 * Map[String, Any] and two Strings and returns a String.
 */
import javax.inject.{Inject, Singleton}

import controllers.PARController
import fr.belrabex.daeau.agri_mobile.par.domain.scenario.{PARScenarioInput, RuleScenariosInput}
import fr.belrabex.daeau.agri_mobile.par.domain.PARInput
import fr.belrabex.rabbitmq.api.constant.AgriRouting
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.belrabex.utils.CommonReadUtil
import play.api.libs.json.JsValue
import play.api.Configuration

/**
 * initRPC2 lists fourteen tuples, each holding a handler, its routing key, an optional Class and
 * an AquaparcOptions that is None in every entry. Only getPARs and getRulesScenarios pass no
 * Class. Every delete and single read passes the class of CommonReadUtil.idReads, while creates
 * pass a companion object's class. A new route needs a tuple here and a matching handler on
 * PARController.
 */
@Singleton
class PARModuleController @Inject () (implicit configuration: Configuration, parController: PARController)
  extends RPC2 {

  /**
    * Initiate the path to the different functions
    */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String,
    Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, AgriRouting.AGRI_PAR_RPC, RoutingStore.RPC_EXCHANGE,
      Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])](
        (parController.createScenarios, AgriRouting.AGRI_PAR_SCENARIO_CREATE_MULTIPLE,
          Some(PARScenarioInput.getClass), None),
        (parController.updateScenario, AgriRouting.AGRI_PAR_SCENARIO_UPDATE,
          Some(parController.scenarioWithId.getClass), None),
        (parController.deleteScenario, AgriRouting.AGRI_PAR_SCENARIO_DELETE, Some(CommonReadUtil.idReads.getClass), None),
        (parController.getScenario, AgriRouting.AGRI_PAR_SCENARIO_READ, Some(CommonReadUtil.idReads.getClass), None),
        (parController.createPAR, AgriRouting.AGRI_PAR_CREATE, Some(PARInput.getClass), None),
        (parController.updatePAR, AgriRouting.AGRI_PAR_UPDATE, Some(parController.parWithId.getClass), None),
        (parController.deletePAR, AgriRouting.AGRI_PAR_DELETE, Some(CommonReadUtil.idReads.getClass), None),
        (parController.getPAR, AgriRouting.AGRI_PAR_READ, Some(CommonReadUtil.idReads.getClass), None),
        (parController.getPARs, AgriRouting.AGRI_PAR_ALL_READ, None, None),
        (parController.getRulesScenarios, AgriRouting.AGRI_RULES_SCENARIOS_ALL_READ, None, None),
        (parController.createRuleScenario, AgriRouting.AGRI_RULES_SCENARIOS_CREATE, Some(RuleScenariosInput.getClass), None),
        (parController.updateRuleScenario, AgriRouting.AGRI_RULES_SCENARIOS_UPDATE, Some(parController.ruleWithId.getClass), None),
        (parController.deleteRuleScenario, AgriRouting.AGRI_RULES_SCENARIOS_DELETE, Some(CommonReadUtil.idReads.getClass), None),
        (parController.validatePAR, AgriRouting.AGRI_PAR_VALIDATE, Some(parController.validatePARparams.getClass), None)
      )
      )
}
