/*
 * Play JSON readers for payloads carrying ids and a user.
 */
package fr.belrabex.utils

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]

  val idsRead: Reads[Seq[Int]] = (JsPath \ "ids").read[Seq[Int]]

  /**
   * The tuple order is (user, id): {"user":"a","id":3} reads as ("a", 3).
   */
  val idAndUserReads: Reads[(String, Int)] = ((JsPath \ "user").read[String] and (JsPath \ "id").read[Int]).tupled
}
