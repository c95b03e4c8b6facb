/*
 * Declares the abstract fields that campaign input types share. Every field is an Option, so an
 * implementer can leave any of them unset, and the trait holds no state or logic of its own.
 */
package fr.belrabex.daeau.campaign.domain.input

import org.joda.time.DateTime

trait BaseCampaignInput {
  def requestType: Option[String]

  def codificationContext : Option[String]
  def name : Option[String]
  def beginningApplication : Option[String]
  def endingApplication : Option[String]
  def marketRef : Option[String]
  def comment : Option[String]
  def contributorCode : Option[String]
  def contactName : Option[String]
  def recipientCode : Option[String]
  def payerCode : Option[String]
  def samplerCode : Option[String]
  def supportCode : Option[String]
  def campaignType : Option[Int]
  def authorizedBancarisation : Option[String]
  def contactCode : Option[Int]
  def updateLogin : Option[String]
  /**
   * This is the only field typed as a Joda-Time DateTime rather than a String or number.
   */
  def updateDate : Option[DateTime]
  def statut : Option[Int]
  def administratorCode: Option[Int]
  def stationType : Option[Long]
  /**
   * None and Some of an empty Seq are distinct values, so a caller can tell an absent list from an
   * empty one.
   */
  def selections : Option[Seq[String]]
}
