/*
 * Reads and writes indice rows of qualitometres_operations_resultats through Anorm, using the
 * injected Play Database. Searches join each row with its qualitometres_points_operations row to
 * filter on operation date, status, producer and similar fields, then pair each result with its
 * qualitometer. Methods ending in WC take the caller's Connection, so their statements run inside
 * that caller's transaction. Single-row update, insert and delete add the count from
 * qualityDao.updateOperationDateAndLoginWC to their own row count. getLastYearIndices finds the
 * span of years with data, and lastIndices then walks back from the latest year.
 */
package fr.belrabex.daeau.quality.anorms

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.quality.QualityDao
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.domain.SearchIndicesResult
import fr.belrabex.daeau.quality.domain.input.SearchIndicesInput
import fr.belrabex.daeau.quality.domain.output.SearchIndicesOutput
import fr.belrabex.daeau.quality.itf.IndicesDao
import fr.belrabex.daeau.quality.model.{Indice, Qualitometer}
import fr.belrabex.utils.StringUtil
import play.api.db.Database

class AnormIndicesDao @Inject()(implicit database: Database, qualityDao: QualityDao) extends IndicesDao {
	/**
	 * Builds one WHERE suffix: the qualitometer list always comes first, then each defined
	 * criterion appends an " and ..." fragment. Some criteria are bound as named parameters and
	 * others are inlined into the text. Each returned row's stationId must match one of the given
	 * qualitometers, or the final find(...).get throws NoSuchElementException.
	 */
	override def searchIndices(criterias: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[SearchIndicesOutput] = {
		database.withTransaction { implicit c =>
			// Ids are quoted and joined, so ids A and B give " and a.codequalitometre in
			// ('A','B')". An empty list gives in ('').
			var request = s" and a.codequalitometre in ('${qualitometers.map(_.id).mkString("','")}')"
			var params = Seq.empty[NamedParameter]

			// Both date bounds are inclusive and only compare b.datedebut. The end of the
			// operation (datefin) is never checked.
			if (criterias.startDate.isDefined) {
				val startDate = criterias.startDate.get.toString("yyyy-MM-dd")
				request = request + s" and b.datedebut >= CAST('$startDate' AS DATE)"
			}

			if (criterias.endDate.isDefined) {
				val endDate = criterias.endDate.get.toString("yyyy-MM-dd")
				request = request + s" and b.datedebut <= CAST('$endDate' AS DATE)"
			}

			if(criterias.status.isDefined) {
				// A null statut counts as status 1, so filtering on 1 also returns rows with no
				// status.
				request = request + " and coalesce(b.statut, 1) = {status}"
				params = params :+ (("status" -> criterias.status.get): NamedParameter)
			}

			if(criterias.qualification.isDefined) {
				request = request + " and b.qualification = {qualification}"
				params = params :+ (("qualification" -> criterias.qualification.get): NamedParameter)
			}

			// A single parameter takes precedence over the parameters list. An empty parameters
			// list adds no condition, so all parameters match.
			if (criterias.parameter.isDefined) {
				request = request + " and a.codeparametre = {parameter}"
				params = params :+ (("parameter" -> criterias.parameter.get): NamedParameter)
			} else if (criterias.parameters.isDefined && criterias.parameters.get.nonEmpty) {
				request = request + " and a.codeparametre IN ({parameters})"
				params = params :+ (("parameters" -> criterias.parameters.get): NamedParameter)
			}

			if(criterias.support.isDefined) {
				request = request + " and b.supportbiologique={support}"
				params = params :+ (("support" -> criterias.support.get): NamedParameter)
			}

			if(criterias.unit.isDefined) {
				request = request + " and a.codeunite = {unit}"
				params = params :+ (("unit" -> criterias.unit.get): NamedParameter)
			}
			if(criterias.method.isDefined) {
				request = request + " and b.protocolebiologique = {method}"
				params = params :+ (("method" -> criterias.method.get): NamedParameter)
			}
			if(criterias.producer.isDefined) {
				request = request + " and b.codeproducteur = {producer}"
				params = params :+ (("producer" -> criterias.producer.get): NamedParameter)
			}
			// Unlike parameters, an empty producers list adds "1=0", so the query returns no rows.
			// This also ANDs with any single producer set above.
			if(criterias.producers.isDefined) {
				if(criterias.producers.get.isEmpty)
					request = request + s" and 1=0"
				else
					request = request + s" and b.codeproducteur in (${StringUtil.inList(criterias.producers.get)})"
			}
			// This is a second condition on a.codeparametre, ANDed with any parameter filter. An
			// empty selection adds "1=0" and returns nothing.
			if (criterias.selectionResults.isDefined) {
				if (criterias.selectionResults.get.isEmpty)
					request = request + " and 1=0"
				else {
					request = request + " and a.codeparametre IN ({selectionResults})"
					params = params :+ (("selectionResults" -> criterias.selectionResults.get): NamedParameter)
				}
			}

			// The suffix goes straight after the join conditions, which is why every fragment
			// starts with " and".
			SQL(s""" SELECT a.*, b.datedebut, b.heuredebut, b.datefin, b.qualification, b.statut, b.codeproducteur, b.supportbiologique,b.protocolebiologique,a.codequalification from qualitometres_operations_resultats a, qualitometres_points_operations b where a.codequalitometre = b.codequalitometre and a.codeoperation = b.codeoperation$request
           """).on(params: _*).as(SearchIndicesResult.parser.*).map(r => SearchIndicesOutput(r, qualitometers.find(_.id == r.stationId).get))
		}
	}

	/**
	 * Opens its own connection and delegates to getOperationIndicesWC.
	 */
	override def getOperationIndices(qualitometerId : Double, operationId : Double): Seq[Indice] = database.withConnection { implicit c =>
		getOperationIndicesWC(qualitometerId, operationId)
	}

	override def getOperationIndicesWC(qualitometerId : Double, operationId : Double)(implicit c: Connection): Seq[Indice] = {
		SQL"""SELECT * from qualitometres_operations_resultats where codequalitometre=$qualitometerId AND codeoperation=$operationId""".as(Indice.parser.*)
	}

	/**
	 * The update and the operation date/login update run in one transaction, so both commit or
	 * neither does. The result is their summed counts, e.g. 1 + 1 = 2 when one indice row and its
	 * operation are updated. qualitometerId and operationId must be Some, or .get throws and the
	 * transaction rolls back.
	 */
	override def updateOperationIndice(indice: Indice, user : String): Int = database.withTransaction { implicit c =>
		SQL"""UPDATE qualitometres_operations_resultats SET
             indice=${indice.indice},
             codeunite=${indice.unit},
             resultat=${indice.result},
             codeaccreditation=${indice.accreditation},
             coderemarque=${indice.remarkCode},
             codeagrement=${indice.approvalCode},
             commentaire=${indice.comment},
             codequalification =${indice.codequalification}
             where codequalitometre=${indice.qualitometerId} AND codeoperation=${indice.operationId} AND codeparametre=${indice.parameter}""".executeUpdate() +
				   qualityDao.updateOperationDateAndLoginWC(indice.qualitometerId.get, indice.operationId.get, user)
	}

	/**
	 * Same pattern as the update: the insert and the operation date/login update share one
	 * transaction, and their counts are summed.
	 */
	override def insertOperationIndice(indice: Indice, user : String): Int = database.withTransaction { implicit c =>
		insertWC(indice, user) + qualityDao.updateOperationDateAndLoginWC(indice.qualitometerId.get, indice.operationId.get, user)
	}

	/**
	 * Inserts every indice in one transaction and returns the total rows inserted. Unlike
	 * insertOperationIndice, it does not update the operation date or login.
	 */
	override def insertAllOperationIndices(list: Seq[Indice], user : String) = database.withTransaction { implicit c =>
		list.map{ iq =>
			insertWC(iq, user)
		}.sum
	}

	/**
	 * Each call locks the table, reads the current maximum id and inserts with max + 1. A table
	 * whose highest id is 41 gets 42, and an empty table gets 1. Because the lock is held until
	 * the caller's transaction ends, successive inserts in one transaction see their own earlier
	 * rows and keep counting up.
	 */
	override def insertWC(indice: Indice, user : String)(implicit c: Connection): Int = {
		// Held until the caller's transaction ends, so that concurrent inserts don't read the same max(id)
		SQL"""lock table qualitometres_operations_resultats in share row exclusive mode""".execute()
		val newId = SQL"""select coalesce(max(id), 0) + 1 from qualitometres_operations_resultats""".as(scalar[Long].single)
		SQL"""
            INSERT INTO qualitometres_operations_resultats (
                id,
                codequalitometre,
                codeoperation,
                indice,
                codeparametre,
                codeunite,
                resultat,
                codeaccreditation,
                coderemarque,
                codeagrement,
                commentaire,
                codequalification,
                calcule,
                jobexecutionid
            ) VALUES (
                $newId,
                ${indice.qualitometerId},
                ${indice.operationId},
                ${indice.indice},
                ${indice.parameter},
                ${indice.unit},
                ${indice.result},
                ${indice.accreditation},
                ${indice.remarkCode},
                ${indice.approvalCode},
                ${indice.comment},
                ${indice.codequalification},
                ${indice.calcule},
                ${indice.jobexecutionid}
            )
        """.executeUpdate()
	}

	/**
	 * Deletes by row id only, on a plain connection rather than a transaction. The operation's
	 * date/login update runs afterwards, and both counts are added.
	 */
	override def deleteOperationIndice(indice: Indice, user : String): Int = database.withConnection { implicit c =>
		SQL"""
            DELETE FROM qualitometres_operations_resultats
            WHERE id=${indice.id}
        """.executeUpdate() + qualityDao.updateOperationDateAndLoginWC(indice.qualitometerId.get, indice.operationId.get, user)
	}

	/**
	 * Removes every indice of one operation without touching the operation's date or login.
	 */
	override def deleteAll(qualitometer : Double, operation : Double): Int = database.withConnection { implicit c =>
		SQL"""
            DELETE FROM qualitometres_operations_resultats
            WHERE codequalitometre=$qualitometer
              AND codeoperation=$operation
        """.executeUpdate()
	}

	/**
	 * Only rows flagged calcule = true for that parameter are removed; entered rows are kept.
	 */
	override def deleteOperationIndiceCalcule(qualitometerId : Double, operationId : Double, parameter : Double): Int = database.withConnection { implicit c =>
		SQL"""DELETE from qualitometres_operations_resultats
             where codequalitometre=$qualitometerId AND codeoperation=$operationId AND codeparametre=$parameter
             and calcule =true """.executeUpdate()
	}

	/**
	 * The CTE finds, for each parameter, the latest operation date among rows that have a result.
	 * The outer query then returns every row of that parameter whose operation falls on that exact
	 * date. The outer query does not check resultat, so rows without a result on that date are
	 * returned too.
	 */
	override def getLastIndices(filter: QualityFilter): Seq[Indice] = database.withConnection { implicit c =>
		var wheres = ""
		// An empty parameters or stations list adds "1=0", which yields no rows. The same
		// fragments are spliced raw (#$) into both the CTE and the outer query.
		if(filter.parameters.isDefined) {
			if(filter.parameters.get.isEmpty) wheres = s"$wheres AND 1=0"
			else wheres = s"$wheres AND qor.codeparametre IN (${StringUtil.inListStr(filter.parameters.get)})"
		}
		if(filter.stations.isDefined) {
			if(filter.stations.get.isEmpty) wheres = s"$wheres AND 1=0"
			else wheres = s"$wheres AND qor.codequalitometre IN (${StringUtil.inList(filter.stations.get)})"
		}
		SQL"""
            WITH dernier_indice AS (SELECT qor.codeparametre, MAX(qpo.datedebut) AS date
                        FROM qualitometres_operations_resultats qor
                                 LEFT JOIN qualitometres_points_operations qpo
                                           ON qor.codeoperation = qpo.codeoperation AND
                                              qor.codequalitometre = qpo.codequalitometre
                        WHERE qor.resultat IS NOT NULL #$wheres
                        GROUP BY codeparametre)
            SELECT qor.*
            FROM qualitometres_operations_resultats qor
                     LEFT JOIN qualitometres_points_operations qpo
                               ON qor.codeoperation = qpo.codeoperation AND qor.codequalitometre = qpo.codequalitometre
                     LEFT JOIN dernier_indice di ON di.codeparametre = qor.codeparametre AND di.date = qpo.datedebut
            WHERE di.date NOTNULL #$wheres
        """.as(Indice.parser.*)
	}

	// Goes back one year at a time until indices are found or the first year is reached
	@scala.annotation.tailrec
	private def lastIndices(year: Int, wheres: String, firstYear: Int)(implicit c: Connection): Seq[Indice] = {
		// Same query as getLastIndices, except the CTE only considers operations of the given
		// year. The outer join on the exact date keeps the results within that year.
		val indices = SQL"""
            WITH dernier_indice AS (SELECT qor.codeparametre, MAX(qpo.datedebut) AS date
                        FROM qualitometres_operations_resultats qor
                                 LEFT JOIN qualitometres_points_operations qpo
                                           ON qor.codeoperation = qpo.codeoperation AND
                                              qor.codequalitometre = qpo.codequalitometre
                        WHERE qor.resultat IS NOT NULL AND EXTRACT(YEAR FROM qpo.datedebut) = $year #$wheres
                        GROUP BY codeparametre)
            SELECT qor.*
            FROM qualitometres_operations_resultats qor
                     LEFT JOIN qualitometres_points_operations qpo
                               ON qor.codeoperation = qpo.codeoperation AND qor.codequalitometre = qpo.codequalitometre
                     LEFT JOIN dernier_indice di ON di.codeparametre = qor.codeparametre AND di.date = qpo.datedebut
            WHERE di.date NOTNULL #$wheres
        """.as(Indice.parser.*)
		// Stops at the first year with results or once firstYear is reached. With lastYear N and
		// firstYear N-2 and nothing found, it queries N, N-1 and N-2 and returns an empty Seq.
		if(indices.nonEmpty || year <= firstYear)
			indices
		else
			lastIndices(year - 1, wheres, firstYear)
	}

	/**
	 * Applies the same parameter and station filters as getLastIndices, then bounds the backward
	 * search by the first and last operation years matching those filters.
	 */
	override def getLastYearIndices(filter: QualityFilter): Seq[Indice] = database.withConnection { implicit c =>
		var wheres = ""
		if(filter.parameters.isDefined) {
			if(filter.parameters.get.isEmpty) wheres = s"$wheres AND 1=0"
			else wheres = s"$wheres AND qor.codeparametre IN (${StringUtil.inListStr(filter.parameters.get)})"
		}
		if(filter.stations.isDefined) {
			if(filter.stations.get.isEmpty) wheres = s"$wheres AND 1=0"
			else wheres = s"$wheres AND qor.codequalitometre IN (${StringUtil.inList(filter.stations.get)})"
		}

		// EXTRACT returns a number that is read as Double and truncated to an Int year before
		// recursion.
		val firstYear = SQL"""
            SELECT EXTRACT (YEAR FROM MIN(qpo.datedebut)) AS date
            FROM qualitometres_operations_resultats qor
                LEFT JOIN qualitometres_points_operations qpo
                   ON qor.codeoperation = qpo.codeoperation AND qor.codequalitometre = qpo.codequalitometre
            WHERE 1=1 #$wheres
        """.as(scalar[Double].singleOpt)

		val lastYear = SQL"""
            SELECT EXTRACT (YEAR FROM MAX(qpo.datedebut)) AS date
            FROM qualitometres_operations_resultats qor
                     LEFT JOIN qualitometres_points_operations qpo
                               ON qor.codeoperation = qpo.codeoperation AND qor.codequalitometre = qpo.codequalitometre
            WHERE 1=1 #$wheres
        """.as(scalar[Double].singleOpt)

		// If either bound is missing, returns Nil without running the search.
		if(firstYear.isDefined && lastYear.isDefined)
			lastIndices(lastYear.get.toInt, wheres, firstYear.get.toInt)
		else Nil
	}
}
