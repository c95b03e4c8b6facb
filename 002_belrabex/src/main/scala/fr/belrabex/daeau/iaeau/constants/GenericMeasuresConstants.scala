package fr.belrabex.daeau.iaeau.constants

object GenericMeasuresConstants {
  val OBJECT_GLOBAL: String = "GLOBAL"

  /** Weekly territory script output: value water requirement, value2 irrigation, value3 ETR. */
  val MEASURE_TYPE_RSEAU_TERRITORY_RESULT: String = "RSEAU_TERRITORY_RESULT"
  val MEASURE_TYPE_RSEAU_CHRONO_TENSION: String = "RSEAU_CHRONO_TENSION"
}
