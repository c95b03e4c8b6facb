package fr.belrabex.daeau.pluviometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.pluviometry.anorms.AnormPluvioChronicDao

/**
 * Injected into TerritoryRseauDao, which reads pluviometric measures through PluviometryUtils instead.
 */
@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao
