package fr.belrabex.daeau.hydrometry.chronic

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.hydrometry.anorms.AnormHydroChronicDao

/**
 * Injected into TerritoryRseauDao, which reads hydrometric measures through HydrometryUtils instead.
 */
@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao
