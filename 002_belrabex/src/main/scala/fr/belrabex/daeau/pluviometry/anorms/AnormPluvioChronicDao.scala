/*
 * Gives the bodiless PluvioChronicDao trait a concrete class, so Guice can bind it.
 */
package fr.belrabex.daeau.pluviometry.anorms

import fr.belrabex.daeau.pluviometry.itf.PluvioChronicDao

class AnormPluvioChronicDao extends PluvioChronicDao
