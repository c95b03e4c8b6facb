package fr.belrabex.utils

import org.joda.time.DateTime

object DateUtil {
  /** The date as a quoted PostgreSQL timestamp literal. */
  def getPostgreDate(date: DateTime): String = "'" + date.toString("yyyy-MM-dd HH:mm:ss") + "'"

  def setMaxDay(date: DateTime): DateTime = date.withTime(23, 59, 59, 999)

  def weekNb(date: DateTime): Int = date.getWeekOfWeekyear
}
