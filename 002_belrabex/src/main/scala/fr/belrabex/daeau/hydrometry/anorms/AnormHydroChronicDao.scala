/*
 * Gives the bodiless HydroChronicDao trait a concrete class, so Guice can bind it.
 */
package fr.belrabex.daeau.hydrometry.anorms

import fr.belrabex.daeau.hydrometry.chronic.HydroChronicDao

class AnormHydroChronicDao extends HydroChronicDao
