/*
 * Serves declaration-related requests: each public method takes a JSON message plus headers,
 * module and user, validates the message with a Play JSON Reads, and on success calls one of the
 * injected DAOs and serializes the result to a JSON string. Validation failures and missing
 * records become JSON error strings built by ErrorUtil with the injected LogUtil. The two write
 * methods wrap the DAO result under "update", with "insert" and "delete" fixed at 0. The Reads
 * definitions are immutable fields built once per controller instance, so no mutable state is
 * shared between calls.
 */
package controllers

import domain.exploitation.events.itf.ExploitationEventsDao
import javax.inject.Inject

import fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage.{ InstallationUsageProvisional, InstallationUsageProvisionalDao }
import fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor.{ UpdatedContributorDao, UpdatedContributorWithLinks }
import fr.belrabex.daeau.agri_mobile.links.declaration.volume.DeclarationVolumes
import fr.belrabex.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.belrabex.daeau.agri_mobile.survey.domain.Input.DeclarationIdCommentInput
import fr.belrabex.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.belrabex.rabbitmq.util.{ ErrorUtil, LogUtil }
import fr.belrabex.utils.CommonReadUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

/**
 * Collaborators arrive by constructor injection; logUtil is passed to every ErrorUtil call, and
 * each DAO is called only from the methods for its own kind of record.
 */
class DeclarationController @Inject() (declarationDao: DeclarationDao,
                                             updatedContributorDao: UpdatedContributorDao,
                                             usageProvisionalDao: InstallationUsageProvisionalDao,
                                       exploitationEventsDao: ExploitationEventsDao,
                                       logUtil: LogUtil) {

  /**
   * An invalid id gives an error built without an explicit status, while a valid id that the DAO
   * does not find gives a 404 logged at INFO level.
   */
  def getDeclarationById(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate(idReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil,"Can't validate id from path.")
      },
      id => {
        declarationDao.getDeclaration(id) match {
          case Some(declaration) => Json.toJson(declaration).toString()
          case None => ErrorUtil.getJsonError(logUtil,"Can't find declaration.", 404, "INFO")
        }
      }
    )
  }

  def getDeclarationFromIdExploitation(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    // idAndUserReads yields a (String, Int) pair; the String is ignored and the lookup uses the
    // Int exploitation id with the method's own user argument.
    message.validate[(String, Int)](idAndUserReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil,"Can't validate id from path.")
      },
      valuesRead => {
        valuesRead match {
          // The tuple is already typed (String, Int), so this single case matches every validated
          // value.
          case (_: String, idExploitation: Int) => declarationDao.getDeclarationByIdExploitation(idExploitation, user) match {
            case Some(declaration) => Json.toJson(declaration).toString()
            case None => ErrorUtil.getJsonError(logUtil,"Can't find declaration.", 404, "INFO")
          }

        }
      }
    )
  }

  def getLastDeclarationFromIdExploitation(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate(idReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil,"Can't validate id from path.")
      },
      idExploitation => {
        // Only the Option result is inspected here; None maps to the same 404 INFO error as the
        // single-declaration lookup.
        declarationDao.getLastDeclarationWithStats(idExploitation) match {
          case Some(declaration) => Json.toJson(declaration).toString()
          case None => ErrorUtil.getJsonError(logUtil,"Can't find declaration.", 404, "INFO")
        }
      }
    )
  }

  def getDeclarationsWithStatsFromIdExploitation(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate(idReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate id from path.", 400)
      },
      idExploitation => {
        // There is no not-found branch: whatever the DAO returns is serialized as is, and only an
        // invalid id produces an error, with status 400.
        Json.toJson(declarationDao.getExploitationDeclarationsWithStats(idExploitation)).toString()
      }
    )
  }

  /**
   * Both "user" and "declaration" are required, so a message missing either one fails validation
   * and the declaration is never read alone.
   */
  val dataWithUser = (
    (JsPath \ "user").read[String] and
      (JsPath \ "declaration").read[DeclarationWithLinks](DeclarationWithLinks.format)
    ).tupled

  def updateDeclaration(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate(dataWithUser).fold(
      error => {
        ErrorUtil.getJsonError(logUtil,"Can't validate declaration object from json input : " + error)
      },
      declarationRead => {
        // The user read from the message is discarded; the method's user argument is the one
        // recorded in the event and passed to the update.
        val (_, declaration) = declarationRead
        declarationDao.getDeclaration(declaration.idDeclaration) match {
          case None => ErrorUtil.getJsonError(logUtil, "Can't find declaration.", 404, "INFO")
          // The existence check comes first, so an unknown id gives 404 even when idExploitation
          // is empty; this guard also guarantees that the .get calls below find a value.
          case Some(_) if declaration.idExploitation.isEmpty => ErrorUtil.getJsonError(logUtil, "Can't update a declaration without its exploitation.")
          case Some(_) =>
            // Record the modification in the exploitation's event history
            exploitationEventsDao.insert(Seq(new domain.exploitation.events.model.ExploitationEvent(declaration.idExploitation.get, None, Some(org.joda.time.DateTime.now()), Some("Modification de la déclaration"), Some("u"), Some("declaration"), Some(declaration.idDeclaration), None, Some(org.joda.time.DateTime.now()), Some(user), None)))
            // The event insert runs before the update call, so the history entry is already
            // written if the update then throws; "update" carries whatever
            // updateDeclarationWithLinks returns.
            Json.obj(
              "update" -> declarationDao.updateDeclarationWithLinks(declaration.idExploitation.get, user, declaration),
              "insert" -> 0,
              "delete" -> 0
            ).toString
        }
      }

    )
  }

  def getUpdatedContributors(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate(idReads).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate id survey from path.", 400)
      },
      idSurvey => {
        // The id read here is treated as a survey id; as with the stats list there is no not-found
        // branch.
        Json.toJson(updatedContributorDao.getUpdatedContributors(idSurvey)).toString()
      }
    )
  }

  def updateUpdatedContributor(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    // The message body must be the contributor object itself, read with its explicit format; any
    // mismatch returns 400 with the validation errors appended.
    message.validate[UpdatedContributorWithLinks](UpdatedContributorWithLinks.format).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate updated contributor object from json input : " + error, 400)
      },
      contributor => {
        Json.toJson(updatedContributorDao.updateUpdatedContributor(contributor)).toString()
      }
    )
  }

  /**
   * Expects a "contributors" array; every element is read with UpdatedContributorWithLinks.format,
   * and one bad element fails the whole read.
   */
  val updatedContributors: Reads[Seq[UpdatedContributorWithLinks]] =
    (JsPath \ "contributors").read(Reads.traversableReads[Seq, UpdatedContributorWithLinks](Seq.iterableFactory, UpdatedContributorWithLinks.format))

  def updateUpdatedContributors(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate[Seq[UpdatedContributorWithLinks]](updatedContributors).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate id survey or updated contributors object from json input : " + error, 400)
      },
      contributors => {
        Json.toJson(updatedContributorDao.updateUpdatedContributors(contributors)).toString()
      }
    )
  }

  /**
   * For input {"uge": 3, "usage": {...}} this yields the pair (3, usage); both fields are
   * required.
   */
  val calculationData: Reads[(Int, InstallationUsageProvisional)] = (
    (JsPath \ "uge").read[Int] and
      (JsPath \ "usage").read[InstallationUsageProvisional](InstallationUsageProvisional.format)
    ).tupled

  def getCalculatedVolume(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate[(Int, InstallationUsageProvisional)](calculationData).fold(
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate calculation data from json input : " + error, 400)
      },
      read => read match{
        case (uge, usage) =>
          // The DAO takes its arguments in the opposite order from the tuple: usage first, then
          // uge.
          Json.toJson(usageProvisionalDao.getCalculatedVolume(usage, uge)).toString()
      }
    )
  }

  /**
   * The two arrays and idSurvey are required, while "ignoreVolumes" and "contactsOnly" use
   * readNullable, so an absent or null value becomes None instead of failing.
   */
  val declarationIdsAndVolumes: Reads[(Seq[DeclarationIdCommentInput], Seq[DeclarationVolumes], Long, Option[Boolean], Option[Boolean])] = (
    (JsPath \ "declarationIds").read(Reads.traversableReads[Seq, DeclarationIdCommentInput](Seq.iterableFactory, DeclarationIdCommentInput.format)) and
      (JsPath \ "declarationVolumes").read(Reads.traversableReads[Seq, DeclarationVolumes](Seq.iterableFactory, DeclarationVolumes.format)) and
      (JsPath \ "idSurvey").read[Long] and
      (JsPath \ "ignoreVolumes").readNullable[Boolean] and
      (JsPath \ "contactsOnly").readNullable[Boolean]
    ).tupled

  def validateDeclarations(message:JsValue, headers:Map[String, Any],  module:String, user : String ): String = {

    message.validate[(Seq[DeclarationIdCommentInput], Seq[DeclarationVolumes], Long, Option[Boolean], Option[Boolean])](this.declarationIdsAndVolumes).fold(
      e => ErrorUtil.getJsonError(logUtil, "Can't validate calculation data from json input : " + e, 400),
      {
        // The type patterns only restate the tuple's declared types, so this case matches every
        // validated value.
        case (declarationIds: Seq[DeclarationIdCommentInput], declarationVolumes: Seq[DeclarationVolumes], idSurvey: Long,
        ignoreVolumes: Option[Boolean], contactsOnly: Option[Boolean]) =>
          // contactsOnly is passed before ignoreVolumes, the reverse of their order in the tuple,
          // and user comes from the method argument rather than the message.
          Json.obj(
            "update" -> declarationDao.validateDeclarations(declarationIds, declarationVolumes, idSurvey, user, contactsOnly, ignoreVolumes),
            "insert" -> 0,
            "delete" -> 0
          ).toString()
      }
    )
  }
}
