package fr.belrabex.daeau.agri_mobile.referencial.counterVolume

import javax.inject.Singleton

/**
 * Counter volumes; SurveyController only injects it.
 */
@Singleton
class CounterVolumeDao
