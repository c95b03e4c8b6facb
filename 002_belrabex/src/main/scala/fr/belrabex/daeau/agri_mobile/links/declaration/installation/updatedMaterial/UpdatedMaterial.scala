package fr.belrabex.daeau.agri_mobile.links.declaration.installation.updatedMaterial

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A change of material declared on a sampling point (agri_declarations_mat_maj): mode "c" adds
 * the material, "d" removes it; idMatAttachment, when set, is the material actually concerned.
 */
case class UpdatedMaterial(idMat: Option[Long], idMatAttachment: Option[Long], mode: Option[String])

object UpdatedMaterial {
  val parser: RowParser[UpdatedMaterial] = get[Option[Long]]("idmateriel") ~ get[Option[Long]]("idmaterielrattachement") ~ get[Option[String]]("mode") map {
    case idMat ~ idMatAttachment ~ mode => UpdatedMaterial(idMat, idMatAttachment, mode)
  }
}
