package fr.belrabex.daeau.piezometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.piezometry.anorms.AnormPiezometerMeasureDao

/**
 * Injected into TerritoryRseauDao, which reads piezometric measures through PiezometryUtils instead.
 */
@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao
