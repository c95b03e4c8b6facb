package fr.belrabex.daeau.agri_mobile.referencial.service

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormServiceDao])
trait ServiceDao {
  def getAllServicesWC(implicit c: Connection): Seq[Service]

  /**
   * Some(service) writes the service under id (inserted when unknown) as user; None deletes it.
   */
  def updateService(id: Long, service: Option[Service], user: String): Int
}
