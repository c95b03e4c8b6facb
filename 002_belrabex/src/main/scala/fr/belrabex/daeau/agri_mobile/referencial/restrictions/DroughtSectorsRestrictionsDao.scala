package fr.belrabex.daeau.agri_mobile.referencial.restrictions

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormDroughtSectorsRestrictionsDao])
trait DroughtSectorsRestrictionsDao {
  def getAllDroughtSectorsRestrictions(): Seq[DroughtSectorRestriction]

  /**
   * Writes the restriction of each sector, inserting the sectors not yet known, in one transaction
   */
  def updateDroughtSectorsRestrictions(droughtSectorsRestrictions: Seq[DroughtSectorRestriction]): Int
}
