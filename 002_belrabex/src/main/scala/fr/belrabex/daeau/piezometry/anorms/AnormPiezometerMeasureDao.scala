/*
 * Gives the bodiless PiezometerMeasureDao trait a concrete class, so Guice can bind it.
 */
package fr.belrabex.daeau.piezometry.anorms

import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDao

class AnormPiezometerMeasureDao extends PiezometerMeasureDao
