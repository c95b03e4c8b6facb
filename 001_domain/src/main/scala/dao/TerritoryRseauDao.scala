/*
 * Builds week-by-week series for weeks 1 to 52 for an irrigation territory view. It produces
 * hydrometric sums, coefficient-weighted pluviometric averages for three measure types,
 * piezometric weekly maxima with indicator trends and threshold colours, and an agronomy group of
 * weekly and cumulative figures. Each station method fetches measures for a past range and a
 * scenario range, marks scenario entries as predicted, merges the two and reduces them by week
 * number. The station methods run on the caller's implicit Connection, while getAgronomyPart and
 * getConsomedVolume open their own transactions. getAgronomyPart reads rain values by position, so
 * it needs the 52-entry, week-ordered output that getRainsValues returns.
 */
package dao

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import domain.territory.{GroupIrrigData, IrrigData, PiezoIrrigDatas}
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicDao
import fr.belrabex.daeau.iaeau.constants.{GenericMeasuresConstants, IndicatorConstants}
import fr.belrabex.daeau.iaeau.dao.{CalculatedMeasureDao, GenericMeasuresDao, IAEauModelDao}
import fr.belrabex.daeau.materiel.domain.model.MaterielChronicle
import fr.belrabex.daeau.piezometry.itf.{MapSituationDao, PiezometerMeasureDao}
import fr.belrabex.daeau.pluviometry.itf.PluvioChronicDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitStationLink
import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.daeau.station.mapSituation.{MapSituationRPC, MapSituationResult}
import fr.belrabex.daeau.station.mapSituation.thresholdIndicator.ThresholdIndicatorResult
import fr.belrabex.daeau.station.threshold.StationThreshold
import fr.belrabex.utils._
import org.joda.time.DateTime
import play.api.db.Database
import scala.annotation.tailrec

class TerritoryRseauDao @Inject() (implicit database: Database, sieauParametersDao: SieauParametersDao,
                                   pluvioChronicDao: PluvioChronicDao, hydroChronicDao: HydroChronicDao, piezometerMeasureDao: PiezometerMeasureDao,
                                   iaEauModelDao: IAEauModelDao, stationThresholdDao: StationThresholdDao, mapSituationDao: MapSituationDao, calculatedMeasureDao: CalculatedMeasureDao,
                                   genericMeasuresDao: GenericMeasuresDao, mapSituationRPC: MapSituationRPC) {

  /**
   * Gives one entry per week, each holding the sum of every station's weekly-average value, not
   * their mean. Past and scenario values for the same week number both go into that week's sum.
   */
  def getHydrosValues(hydros: Seq[ManagementUnitStationLink], firstDatePast: DateTime,
                      lastDatePast: DateTime, firstDateScenar: DateTime, lastDateScenar: DateTime)
                     (implicit c: Connection): Seq[IrrigData] = {
    // Weeks come from getWeekOfWeekyear, so a measure falling in ISO week 53 is fetched but never
    // used by the 1 to 52 loop below.
    val hydrosValuesByWeekPast = hydros.flatMap(s => {
      HydrometryUtils.getHydroMeasures(s.stationId.toInt, -1, Some(firstDatePast), Some(lastDatePast), None,
        aggregation = Some("WEEK_AVERAGE")).map(d => {
        IrrigData(d.date.getWeekOfWeekyear, Some(2), Some(d.hydroId), d.dataType, d.value)
      })
    })

    val hydrosValuesByWeekScenar = hydros.flatMap(s => {
      HydrometryUtils.getHydroMeasures(s.stationId.toInt, -1, Some(firstDateScenar), Some(lastDateScenar),
        None, aggregation = Some("WEEK_AVERAGE")).map(d => {
        IrrigData(d.date.getWeekOfWeekyear, Some(2), Some(d.hydroId), d.dataType, d.value)
      })
    })

    val allHydrosValues = hydrosValuesByWeekPast ++ hydrosValuesByWeekScenar

    1.to(52).map(week => {
      val valuesToTake = allHydrosValues.filter(d => d.week == week && d.value.isDefined)

      // Only defined values count, so a week with no defined value stays None rather than 0. For
      // example, two stations at 1.234 and 2.5 give 3.734, stored as 3.73 and labelled "3.7".
      val sum =
        if (!valuesToTake.isEmpty)
          Some(valuesToTake.map(d => d.value.getOrElse(0d)).sum)
        else
          None

      IrrigData(week, Some(2), None, -1, MathUtil.roundAt2(sum), if(sum.isDefined) Some((MathUtil.roundAt(1,
        MathUtil.roundAt2(sum).get)).toString) else Some("-"))
    })
  }

  /**
   * Weighted weekly average of measure type 3 (summed per week) across pluviometers, using the
   * real or forecast link coefficients. The result is rounded to a whole number.
   */
  def getETPValues(pluvios: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
                   firstDateScenar: DateTime, lastDateScenar: DateTime, actualWeek: Int)
                  (implicit c: Connection): Seq[IrrigData] = {
    // The coefficient totals are the divisors of the weighted sums below; a link without a
    // coefficient adds 0 to its total.
    val pluviosReal = pluvios.filter(_.real.getOrElse(false))
    val coeffRealTotal = pluviosReal.map(_.coeffReal.getOrElse(0d)).sum

    val pluviosPrevi = pluvios.filter(_.previ.getOrElse(false))
    val coeffPreviTotal = pluviosPrevi.map(_.coeffPrevi.getOrElse(0d)).sum

    // Only real-flagged links are queried for the past range, and only forecast-flagged links for
    // the scenario range.
    val etpValuesByWeekPast = pluvios.filter(_.real.getOrElse(false)).flatMap(s => {
      PluviometryUtils.getPluvioMeasures(s.stationId.toInt, 3, Some(firstDatePast), Some(lastDatePast), None,
        aggregation = Some("SUM")).map(d =>
        IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value)
      )
    })

    val etpValuesByWeekScenar = pluvios.filter(_.previ.getOrElse(false)).flatMap(s => {
      PluviometryUtils.getPluvioMeasures(s.stationId.toInt, 3, Some(firstDateScenar), Some(lastDateScenar),
        None, aggregation = Some("SUM")).map(d =>
        IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value, isPredict = Some(true))
      )
    })

    val allEtpValues = etpValuesByWeekPast ++ etpValuesByWeekScenar

    1.to(52).map(week => {
      val valuesToTake = allEtpValues.filter(d => d.week == week && d.value.isDefined)
      val sumETP =
        if (!valuesToTake.isEmpty)
          Some(valuesToTake.map(d => {
            val pluvioCoeff =
              // The coefficient set depends on the week relative to actualWeek, not on whether the
              // value came from the past or the scenario range. A station missing from the chosen
              // set gets weight 0.
              if (week <= actualWeek)
                pluviosReal.find(s => s.stationId == d.stationId.get).flatMap(l => l.coeffReal).getOrElse(0d)
              else
                pluviosPrevi.find(s => s.stationId == d.stationId.get).flatMap(l => l.coeffPrevi).getOrElse(0d)

            d.value.getOrElse(0d) * pluvioCoeff
          }).sum)
        else
          None

      // Example for a week up to actualWeek: values 4 and 8 with real coefficients 1 and 3 give (4
      // + 24) / 4 = 7.
      val averageETP = (if (sumETP.isDefined)
            if (week <= actualWeek) {
              Some(sumETP.get / coeffRealTotal)
            } else {
              Some(sumETP.get / coeffPreviTotal)
            }
          else
            None).map(x => x.round.toDouble)

      // isPredict is taken from the first value of the week, so it is Some(true) only when that
      // value came from the scenario range.
      IrrigData(week, Some(4), None, 3, averageETP, if(averageETP.isDefined)
        Some(averageETP.get.toInt.toString) else Some("-"), isPredict = valuesToTake.headOption.flatMap(_.isPredict))
    })
  }

  /**
   * Same weighting as getETPValues, but on measure type 5 averaged per week, and every link is
   * queried for both ranges whatever its flags.
   */
  def getTempValues(pluvios: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
                    firstDateScenar: DateTime, lastDateScenar: DateTime, actualWeek: Int)
                   (implicit c: Connection): Seq[IrrigData] = {
    val pluviosReal = pluvios.filter(_.real.getOrElse(false))
    val coeffRealTotal = pluviosReal.map(_.coeffReal.getOrElse(0d)).sum

    val pluviosPrevi = pluvios.filter(_.previ.getOrElse(false))
    val coeffPreviTotal = pluviosPrevi.map(_.coeffPrevi.getOrElse(0d)).sum

    val tempValuesByWeekPast = pluvios.flatMap(s => {
      PluviometryUtils.getPluvioMeasures(s.stationId.toInt, 5, Some(firstDatePast), Some(lastDatePast), None,
        aggregation = Some("WEEK_AVERAGE")).map(d =>
        IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value)
      )
    })

    val tempValuesByWeekScenar = pluvios.flatMap(s => {
      PluviometryUtils.getPluvioMeasures(s.stationId.toInt, 5, Some(firstDateScenar), Some(lastDateScenar),
        None, aggregation = Some("WEEK_AVERAGE")).map(d =>
        IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value, isPredict = Some(true))
      )
    })

    val allTempValues = tempValuesByWeekPast ++ tempValuesByWeekScenar

    1.to(52).map(week => {
      // Unlike the other methods, values are not required to be defined, so an entry without a
      // value adds 0 yet still makes the week's average defined.
      val filteredValues = allTempValues.filter(d => d.week == week)
      val sumTemp =
        if (!filteredValues.isEmpty)
          Some(filteredValues.map(d => {
            val pluvioCoeff =
              if (week <= actualWeek)
                pluviosReal.find(s => s.stationId == d.stationId.get).flatMap(l => l.coeffReal).getOrElse(0d)
              else
                pluviosPrevi.find(s => s.stationId == d.stationId.get).flatMap(l => l.coeffPrevi).getOrElse(0d)

            d.value.getOrElse(0d) * pluvioCoeff
          }).sum)
        else
          None

      val averageTemp = (if (sumTemp.isDefined)
        if (week <= actualWeek) {
          Some(sumTemp.get / coeffRealTotal)
        } else {
          Some(sumTemp.get / coeffPreviTotal)
        }
      else
        None).map(x => x.round.toDouble)

      IrrigData(week, Some(4), None, 7, averageTemp, if(averageTemp.isDefined)
        Some(averageTemp.get.toInt.toString) else Some("-"), isPredict = filteredValues.headOption.flatMap(_.isPredict))
    })
  }

  /**
   * Same weighting as getETPValues on measure type 1 summed per week, except that every link is
   * queried for both ranges whatever its flags.
   */
  def getRainsValues(pluvios: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
                     firstDateScenar: DateTime, lastDateScenar: DateTime, actualWeek: Int)
                    (implicit c: Connection): Seq[IrrigData] = {
    val pluviosReal = pluvios.filter(_.real.getOrElse(false))
    val coeffRealTotal = pluviosReal.map(_.coeffReal.getOrElse(0d)).sum

    val pluviosPrevi = pluvios.filter(_.previ.getOrElse(false))
    val coeffPreviTotal = pluviosPrevi.map(_.coeffPrevi.getOrElse(0d)).sum

    val rainValuesByWeekPast = pluvios.flatMap(s => {
      PluviometryUtils.getPluvioMeasures(s.stationId.toInt, 1, Some(firstDatePast), Some(lastDatePast), None,
        aggregation = Some("SUM")).map(d =>
        IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value)
      )
    })

    val rainValuesByWeekScenar = pluvios.flatMap(s => {
      PluviometryUtils.getPluvioMeasures(s.stationId.toInt, 1, Some(firstDateScenar), Some(lastDateScenar), None,
        aggregation = Some("SUM")).map(d =>
        IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value, isPredict = Some(true))
      )
    })

    val allRainValues = rainValuesByWeekPast ++ rainValuesByWeekScenar

    1.to(52).map(week => {
      val valuesToTake = allRainValues.filter(d => d.week == week && d.value.isDefined)
      val sumRain =
        if (!valuesToTake.isEmpty)
          Some(valuesToTake.map(d => {
            val pluvioCoeff =
              if (week <= actualWeek)
                pluviosReal.find(s => s.stationId == d.stationId.get).flatMap(l => l.coeffReal).getOrElse(0d)
              else
                pluviosPrevi.find(s => s.stationId == d.stationId.get).flatMap(l => l.coeffPrevi).getOrElse(0d)

            d.value.getOrElse(0d) * pluvioCoeff
          }).sum)
        else
          None

      val averageRain = (if (sumRain.isDefined)
        if (week <= actualWeek) {
          Some(sumRain.get / coeffRealTotal)
        } else {
          Some(sumRain.get / coeffPreviTotal)
        }
      else
        None).map(x => x.round.toDouble)

      // The label rounds the already rounded average again before converting, so 12.0 shows as
      // "12".
      IrrigData(week, Some(4), None, 1, averageRain, if(averageRain.isDefined)
        Some(averageRain.get.round.toInt.toString) else Some("-"), isPredict = valuesToTake.headOption.flatMap(_.isPredict))
    })
  }

  /**
   * Produces one weekly series per piezometer. Each week holds the highest measured or modelled
   * level, then gets an IPS trend when one is found and a threshold colour and tooltip when the
   * station's code has thresholds.
   */
  def getPiezosValues(piezos: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime, firstDateScenar: DateTime,
                      lastDateScenar: DateTime, actualWeek: Int)(implicit c: Connection): Seq[PiezoIrrigDatas] = {
    // The first piezometry map situation whose indicator type is IPS; without one, no trend is
    // added to any series.
    val ipsMapSituation = mapSituationDao.getAll(StationTypeUtil.PIEZOMETRY).find(_.indicatorType.contains(IndicatorConstants.IPS))
    val piezosValuesById = piezos.map(s => {
      val piezoMeasures = PiezometryUtils.getPiezoMeasures(s.stationId.toInt, -1, Some(firstDatePast), Some(lastDatePast),
        None, aggregation = Some("WEEK_MAX"), sensorId = Some(1))

      // With no past measure the current time is used, so every later model value must be dated
      // after now.
      val lastMeasureDate = piezoMeasures.lastOption.map(_.date).getOrElse(new DateTime())

      val valuesPast = piezoMeasures.map(d => {
        IrrigData(d.date.getWeekOfWeekyear, Some(1), Some(d.piezoId), d.dataType, d.value, dateUsed = Some(d.date))
      })

      // Model values come only from a METEO_NAPPES model and only when dated after the last past
      // measure. A station without that model gets an empty list.
      val valuesPrevi = iaEauModelDao.getModels(s.stationId.toInt, StationTypeUtil.PIEZOMETRY)
        .find(model => model.typeModel == "METEO_NAPPES")
        .map(model => {
          calculatedMeasureDao.getMeasuresWC(s.stationId.toInt, StationTypeUtil.PIEZOMETRY)
            .filter(d => d.idModel.get == model.idModel)
            .filter(_.date.getMillis > lastMeasureDate.getMillis)
      }).getOrElse(List())

      val valuesScenar = PiezometryUtils.getPiezoMeasures(s.stationId.toInt, -1, Some(firstDateScenar), Some(lastDateScenar),
        None, aggregation = Some("WEEK_MAX"), sensorId = Some(1)).map(d => {
        IrrigData(d.date.getWeekOfWeekyear, Some(1), Some(d.piezoId), d.dataType, d.value, dateUsed = Some(d.date),isPredict = Some(true))
      })

      // An intermediate holder: the code is left empty and filled in the second pass, and
      // lastMeasureDate carries the cut-off week.
      PiezoIrrigDatas(s.stationId, "", valuesPast ++ valuesScenar,
        Some(valuesPrevi), Some(lastMeasureDate))
    })

    val allThresholds = stationThresholdDao.getAllStationThresholds(StationTypeUtil.PIEZOMETRY)

    // Decided across all stations, so one station with model data makes every station switch to
    // model values after its own last measured week. A station with no model data then has no
    // values for those weeks.
    val atLeastOnePrevi = piezosValuesById.exists(v => v.modelDatas.getOrElse(Seq()).nonEmpty)

    piezosValuesById.map(p => {
      val piezosValues = 1.to(52).map(week => {
        val (value, dateUsed, isPredict) =
          if(week > p.lastMeasureDate.get.getWeekOfWeekyear && atLeastOnePrevi) {
            val valuesPreviToTake = p.modelDatas.getOrElse(Seq()).filter(d => d.date.getWeekOfWeekyear == week &&
              d.value.isDefined)

            // The highest model value of the week is kept, together with its own date, which the
            // IPS and threshold steps rely on.
            if(!valuesPreviToTake.isEmpty) {
              (Some(valuesPreviToTake.map(d => d.value.get).max), Some(valuesPreviToTake.maxBy(_.value.get).date),
                Some(true))
            } else
              (None, None, None)
          } else {
            // Measured weeks take the maximum of past and scenario values. The date and isPredict
            // come from the week's first entry, and past entries come before scenario entries.
            val valuesToTake = p.datas.filter(d => d.week == week && d.value.isDefined)

            if(!valuesToTake.isEmpty)
              (Some(valuesToTake.map(d => d.value.get).max), valuesToTake.head.dateUsed, valuesToTake.head.isPredict)
            else
              (None, None, None)
          }

        IrrigData(week, Some(1), Some(p.piezoId), -1, MathUtil.roundAt2(value), if(value.isDefined)
          Some((MathUtil.roundAt2(value.get)).toString) else Some("-"), dateUsed, isPredict = isPredict)
      })

      // anorm's single requires exactly one piezometres row for this id, otherwise the query
      // throws.
      val piezoCode = SQL"select codebss from piezometres where codepiezometre=${p.piezoId}".as(scalar[String].single)

      val allIps =
        ipsMapSituation.map(ms => {
          mapSituationRPC.getMapSItuationResults(ms.toMapSituation(), StationTypeUtil.PIEZOMETRY, None, Some(Seq(p.piezoId.toInt)))
        }).getOrElse(Seq())

      val thresholds =
        // Thresholds are matched on the code found above, not on the piezometer id.
        allThresholds.filter(x => x.code.contains(piezoCode))

      // IPS trends are applied before thresholds, and the threshold step copies each entry, so
      // trend fields set here are kept.
      val valuesWithIPS: Seq[IrrigData] =
        if(allIps.nonEmpty)
          completeWithIPS(piezosValues.toList, List(), allIps)
        else piezosValues

      val valuesWithThresholds: Seq[IrrigData] =
        if(thresholds.nonEmpty)
          completeWithThresholds(valuesWithIPS.toList, List(), thresholds)
        else valuesWithIPS

      PiezoIrrigDatas(p.piezoId, piezoCode, valuesWithThresholds)
    })
  }

  /**
   * Walks the weeks in order, prepending to completed and reversing at the end to restore order.
   * Entries without a value are passed through unchanged. Valued entries must carry dateUsed.
   */
  @tailrec
  final def completeWithIPS(rest: List[IrrigData], completed: List[IrrigData],
                            allIps: Seq[MapSituationResult]): Seq[IrrigData] = {
    rest match {
      case Nil => completed.reverse
      case h :: tail if h.value.isEmpty => completeWithIPS(tail, h :: completed, allIps)
      case h :: tail =>
        // Takes the first IPS result dated strictly after the measure date and strictly before
        // that date plus 15 days. A measure dated on 1 March matches an indicator dated 2 to 15
        // March.
        val ipsBefore = allIps.find(ips => {
          ips.indicatorDate.isDefined && ips.indicatorDate.get.getMillis > h.dateUsed.get.getMillis && ips.indicatorDate.get.getMillis < h.dateUsed.get.plusDays(15).getMillis
        })

        ipsBefore match {
          case None => completeWithIPS(tail, h :: completed, allIps)
          case Some(ips) =>
            val withIPS = h.copy(
              trendColor = ips.trendColor,
              trendLabel = ips.trendLabel,
              thresholdName = ips.thresholdName
            )
            completeWithIPS(tail, withIPS :: completed, allIps)
        }
    }
  }

  /**
   * Same walk as completeWithIPS: valued entries get a colour and tooltip from the station
   * thresholds, other entries pass through. The caller only calls it with a non-empty threshold
   * list, which the max below needs.
   */
  @tailrec
  final def completeWithThresholds(rest: List[IrrigData], completed: List[IrrigData],
                                   thresholds: Seq[StationThreshold]): Seq[IrrigData] = {
    rest match {
      case Nil => completed.reverse
      case h :: tail if h.value.isEmpty => completeWithThresholds(tail, h :: completed, thresholds)
      case h :: tail =>
        val thresholdState = ThresholdUtil.getMeasureThresholdState(h.value.get, h.dateUsed.get, thresholds)

        val (tooltip, color) =
          // With no entry in supThresholds, the tooltip shows the highest threshold value at that
          // date. For example, thresholds of 10 and 12 give "Surveillance (> 12.0)" in green.
          if(thresholdState.supThresholds.isEmpty) {
            ("Surveillance (> " + thresholds.map(t => {
              ThresholdUtil.getThresholdValue(t, h.dateUsed.get)
            }).max + ")", "green")
          } else {
            // The one with the smallest value in supThresholds is shown. Its colour code is looked
            // up in THRESHOLD_INDICATOR_CLASS, falling back to "black".
            val overrunThreshold = thresholdState.supThresholds.minBy(_.value)
            (overrunThreshold.name.getOrElse("") + " (< " +
              ThresholdUtil.getThresholdValue(overrunThreshold, h.dateUsed.get) + ")",
              ThresholdIndicatorResult.THRESHOLD_INDICATOR_CLASS.getOrElse(overrunThreshold.color.getOrElse(0d).toInt, "black"))
          }

        val withThreshold =
          h.copy(color = Some(color), tooltip = Some(tooltip))

        completeWithThresholds(tail, withThreshold :: completed, thresholds)
    }
  }

  /**
    * Return agronomy part
    * @param rainValues: precipitation values by weeks
    * @return agronomy part
    */
  def getAgronomyPart(rainValues: Seq[IrrigData], uge: Long, year: Long, actualWeek: Long): GroupIrrigData = {
    // Global script results and tension measures are grouped by week number, so all measures of a
    // week are added up or compared together.
    val scriptResults = genericMeasuresDao.getMeasures(GenericMeasuresConstants.OBJECT_GLOBAL, 0,
      GenericMeasuresConstants.MEASURE_TYPE_RSEAU_TERRITORY_RESULT).groupBy(m => DateUtil.weekNb(m.date.get))
    val tensions = genericMeasuresDao.getMeasures(GenericMeasuresConstants.OBJECT_GLOBAL, 0,
        GenericMeasuresConstants.MEASURE_TYPE_RSEAU_CHRONO_TENSION).groupBy(m => DateUtil.weekNb(m.date.get))

    val (allPointsUGE, volumeAuthTotal) = database.withTransaction(implicit c => {
      // An installation belongs to the UGE through its sub-unit code, or through its unit code
      // when it has no sub-unit code.
      val allPointsUGE = SQL"select ai.codeinstallation from aep_installations ai where codesousuge=$uge or (codesousuge is null and codeuge=$uge)".as(scalar[Long].*)
      val volumeAuthTotal =
        if(allPointsUGE.nonEmpty)
          // When the UGE has no installations the query is skipped and there is no authorized total.
          SQL"select sum(apv.volumeautorise) from agri_prel_volumes apv where apv.codeinstallation in ($allPointsUGE) and apv.anneedemande=$year;".as(scalar[Double].singleOpt)
        else None

      (allPointsUGE, volumeAuthTotal)
    })

    // The accumulator holds the per-week rows (newest first) plus running totals of water
    // requirement, rain and irrigation. Each step adds this week's value to the matching total.
    val agro = 1.to(52).foldLeft((List[Seq[IrrigData]](), 0d, 0d, 0d))((acc, week) => {
      val results = scriptResults.getOrElse(week, Seq())

      val waterRequirementWeek = results.flatMap(_.value).sum
      val waterRequirement = toIrrigData(week, Some(waterRequirementWeek))

      val irrigWeek = results.flatMap(_.value2).sum
      val irrig = toIrrigData(week, Some(irrigWeek))

      val ETR = toIrrigData(week, Some(results.flatMap(_.value3).sum))

      val newWrCumul = acc._2 + waterRequirementWeek
      val wrCumulIrrig = toIrrigData(week, Some(newWrCumul))

      // Reads by position, so rainValues(0) must be week 1; fewer than 52 entries throws.
      val rainWeek = rainValues(week - 1).value.getOrElse(0d)
      val newRainCumul = acc._3 + rainWeek
      val rainCumulIrrig = toIrrigData(week, Some(newRainCumul))

      val newIrrigCumul = acc._4 + irrigWeek
      val irrigCumulIrrig = toIrrigData(week, Some(newIrrigCumul))

      // Irrigation share of the water received so far. With a cumulative irrigation of 30 and rain
      // of 90, this gives 30 / 120 * 100 = 25. Without any rain or irrigation yet there is no share.
      val percentCoverByIrrig = toIrrigData(week,
        if(newIrrigCumul + newRainCumul == 0) None else Some(newIrrigCumul / (newIrrigCumul + newRainCumul) * 100))

      // Only filled for weeks up to actualWeek and when an authorised total exists. For example,
      // 500 consumed out of 2000 authorised gives 25.
      val percentVolumeAuthorized = toIrrigData(week,
        if(volumeAuthTotal.nonEmpty && week <= actualWeek)
          Some(getConsomedVolume(allPointsUGE, week, year.toInt) / volumeAuthTotal.get * 100)
        else None
      )

      val tensionsWeek = tensions.getOrElse(week, Seq())
      // The week's tension is the highest tension value measured that week.
      val tensionIrrig = toIrrigData(week, if(tensionsWeek.nonEmpty) Some(tensionsWeek.flatMap(_.value).max) else None)

      (Seq(waterRequirement, irrig, ETR, wrCumulIrrig, rainCumulIrrig, irrigCumulIrrig,
        percentCoverByIrrig, percentVolumeAuthorized, tensionIrrig) +: acc._1, newWrCumul, newRainCumul, newIrrigCumul)
    })._1.reverse.transpose

    // After reversing to week order, transpose turns 52 rows of 9 values into 9 series of 52
    // weeks, passed in the order the rows were built.
    GroupIrrigData(List(), List(), List(), List(), List(), agro.head, agro(1), agro(2), agro(3), agro(4), agro(5),
      agro(6), agro(7), agro(8))
  }

  /**
   * Builds a bare weekly entry with type 0, no group and no station. 12.789 is stored as 12.79 and
   * labelled "12", because the label truncates.
   */
  def toIrrigData(week: Int, value: Option[Double]) = {
    IrrigData(week, None, None, 0, value.map(MathUtil.roundAt2), if(value.isDefined) Some(value.get.toInt.toString) else Some("-"))
  }

  /**
   * Sums, over every meter linked to the given installations, the reading difference between
   * Sunday of week 1 and Sunday of the given week of that year, times a reading coefficient.
   */
  def getConsomedVolume(allPointsId: Seq[Long], week: Int, year: Int): Double = {
    val firstDateConso = (new DateTime()).withYear(year).withWeekOfWeekyear(1).withDayOfWeek(7)
    val lastDateConso = (new DateTime()).withYear(year).withWeekOfWeekyear(week).withDayOfWeek(7)
    val allChronicles = database.withTransaction(implicit c => {
      // Meters are found directly through a typesite 7 situation on an installation, or through a
      // typesite 8 situation attached to such a situation. Every situation must overlap the date
      // range.
      SQL"""select *
                     from mat_chroniques mc
                     where mc.typemateriel = 'divers'
                       and mc.typemesure = 2
                       and mc.datemesure >= ${firstDateConso.toDate}
                       and mc.datemesure <= ${lastDateConso.toDate}
                       and mc.idmateriel in (
                         select mds.id
                         from mat_divers_situations mds
                         where mds.typesite = 7
                           and mds.codesite in ($allPointsId)
                           AND (
                                 (mds.datesituation isnull OR mds.datesituation <= ${lastDateConso.toDate})
                                 AND (mds.datefinsituation isnull OR mds.datefinsituation >= ${firstDateConso.toDate})
                             )
                         union
                         (select mds.id
                          from mat_divers_situations mds
                          where mds.typesite = 8
                            and mds.codesite in (
                              select mds.id
                              from mat_divers_situations mds
                              where mds.typesite = 7
                                and mds.codesite in ($allPointsId)
                                AND (
                                      (mds.datesituation isnull OR mds.datesituation <= ${lastDateConso.toDate})
                                      AND (mds.datefinsituation isnull OR mds.datefinsituation >= ${firstDateConso.toDate})
                                  )
                          )
                            AND (
                                  (mds.datesituation isnull OR mds.datesituation <= ${lastDateConso.toDate})
                                  AND (mds.datefinsituation isnull OR mds.datefinsituation >= ${firstDateConso.toDate})
                              ))
                 );""".as(MaterielChronicle.parser.*)
    })

    database.withTransaction(implicit c => {
      // A meter needs at least two readings. For example, readings of 100 and then 160 with a
      // coefficient of 2 give 120. A single reading counts as 0, and a missing coefficient counts
      // as 1.
      allChronicles.groupBy(_.idMat).map(v => {
        if (v._2.length > 1) {
          val coeff = SQL"select coefflecture from mat_comptages where codeinstallation=${v._1}".as(scalar[Double].singleOpt)
          val sortedChronicles = v._2.sortBy(chronic => chronic.measureDate.get.getMillis)

          (sortedChronicles.last.value.getOrElse(0d) - sortedChronicles.head.value.getOrElse(0d)) * coeff.getOrElse(1d)
        } else 0d
      }).sum
    })
  }
}
