/*
 * Builds and runs searches over taxon rows joined to the operations they belong to, reading them
 * at one of three levels of detail. getHydrobioFilters turns a SearchTaxonsInput into raw SQL
 * fragments: the conditions, plus any joins those conditions need. Each search method splices
 * these fragments into the same query skeleton, which differs only in the column list and the row
 * parser. The plain variants open their own transaction from the injected Database, and the WC
 * variants run on a connection the caller already holds.
 */
package fr.belrabex.daeau.quality.anorms

import javax.inject.Inject

import anorm._
import fr.belrabex.daeau.quality.domain.input.SearchTaxonsInput
import fr.belrabex.daeau.quality.domain.{SearchTaxonsResult, SearchTaxonsResultLight, SearchTaxonsResultUltraLight}
import fr.belrabex.daeau.quality.itf.TaxonsDao
import fr.belrabex.utils.{DateUtil, StringUtil}
import play.api.db.Database

import scala.language.postfixOps

class AnormTaxonsDao @Inject()(database : Database) extends TaxonsDao {
    /**
     * Full column list of 33 columns, including the twelve denombrementp1 to p12 counts, read by
     * SearchTaxonsResult.parser in searchTaxonsWC.
     */
    def taxonsColumns =
        "ql.codequalitometre,ql.codeoperation,ql.codeliste,ql.indice,qpo.datedebut,ql.codetaxon," +
          "ql.denombrementa,ql.pourcentagea,ql.denombrementb,ql.pourcentageb,ql.denombrementc,ql.pourcentagec," +
          "ql.codeunite,ql.coderemarque,ql.denombrementc2,ql.denombrementp1,ql.denombrementp2,ql.denombrementp3,ql.denombrementp4," +
          "ql.denombrementp5,ql.denombrementp6,ql.denombrementp7,ql.denombrementp8,ql.denombrementp9,ql.denombrementp10," +
          "ql.denombrementp11,ql.denombrementp12,qpo.qualification,qpo.statut,qpo.supportbiologique,qpo.codedeterminateur,ql.codedeveloppement,ql.codetaille"

    /**
     * The same columns without denombrementp1 to p12, giving 21 columns for
     * SearchTaxonsResultLight.parser.
     */
    def taxonsLightColumns =
        "ql.codequalitometre,ql.codeoperation,ql.codeliste,ql.indice,qpo.datedebut,ql.codetaxon," +
          "ql.denombrementa,ql.pourcentagea,ql.denombrementb,ql.pourcentageb,ql.denombrementc,ql.pourcentagec," +
          "ql.codeunite,ql.coderemarque,ql.denombrementc2,qpo.qualification,qpo.statut,qpo.supportbiologique,qpo.codedeterminateur,ql.codedeveloppement,ql.codetaille"

    /**
     * The smallest list, with 9 columns: it keeps the keys, the date, the taxon and the four count
     * columns that the phase filter tests.
     */
    def taxonsUltraLightColumns =
        "ql.codequalitometre,ql.codeoperation,ql.indice,qpo.datedebut,ql.codetaxon," +
          "ql.denombrementa,ql.denombrementb,ql.denombrementc,ql.denombrementc2"

    /**
     * Returns (conditions, joins, extra from-clause text). Each condition starts with " and", so
     * it can follow the "where 1=1" of the callers. An absent option adds nothing, while a present
     * but empty list adds " and 1=0", so no rows match instead of the query having an empty IN
     * list.
     */
    def getHydrobioFilters(filter : SearchTaxonsInput) : (String, String, String) = {
        var wheres = ""
        var joins = ""
        var otherTables = ""

        // The start bound is taken at the start of its day. The end bound uses the date that
        // DateUtil.setMaxDay returns, so the end day itself is included.
        filter.startDate.foreach(d => wheres += " and qpo.datedebut >= " + DateUtil.getPostgreDate(d.withTimeAtStartOfDay))
        filter.endDate.foreach(d => wheres += " and qpo.datedebut <= " + DateUtil.getPostgreDate(DateUtil.setMaxDay(d)))
        filter.stations.foreach(ids =>
            if (ids.isEmpty) wheres += " and 1=0"
            else wheres += " and ql.codequalitometre in (" + StringUtil.inList(ids) + ")"
        )
        filter.operations.foreach(ops =>
            if (ops.isEmpty) wheres += " and 1=0"
            else wheres += " and ql.codeoperation in (" + StringUtil.inList(ops) + ")"
        )
        filter.taxons.foreach(taxons =>
            if (taxons.isEmpty) wheres += " and 1=0"
            else wheres += " and ql.codetaxon in (" + StringUtil.inListStr(taxons) + ")"
        )
        filter.producers.foreach(producers =>
            if (producers.isEmpty) wheres += " and 1=0"
            else wheres += " and  qpo.codeproducteur in (" + StringUtil.inList(producers) + ")"
        )
        // Unlike the other lists, an empty exclusion list is dropped by the filter and adds no
        // condition. Rows with no producer are kept by the isnull branch.
        filter.excludedProducers.filter(_.nonEmpty).foreach(excludedProducers =>
            wheres += " and (qpo.codeproducteur not in (" + StringUtil.inList(excludedProducers) + ") or qpo.codeproducteur isnull)"
        )
        filter.determiners.foreach(determiners =>
            if (determiners.isEmpty) wheres += " and 1=0"
            else wheres += " and (qpo.codedeterminateur in (" + StringUtil.inList(determiners) + "))"
        )
        // Text values are written into the SQL as literals, with each single quote doubled so the
        // literal stays closed.
        filter.qualification.foreach(q => wheres += " and qpo.qualification = '" + q.replace("'", "''") + "'")
        filter.status.foreach(s => wheres += " and qpo.statut = '" + s.replace("'", "''") + "'")
        filter.support.foreach(s => wheres += " and qpo.supportbiologique=" + quoted(s) + " ")
        // phases 1 to 4 require the matching count column, 5 means any of them
        wheres += filter.phases.flatMap {
            case p if p.isEmpty => Some("and 1=0")
            case p if p.contains(5) => Some("and (ql.denombrementa is not null or ql.denombrementb is not null or ql.denombrementc is not null or ql.denombrementc2 is not null)")
            case p =>
                val phaseFilter = p.map {
                    case 1 => "ql.denombrementa is not null"
                    case 2 => "ql.denombrementb is not null"
                    case 3 => "ql.denombrementc is not null"
                    case 4 => "ql.denombrementc2 is not null"
                    case _ => ""
                }.mkString(" and (", " or ", ")")
                Some(phaseFilter)
        }.mkString(" and ")
        filter.method.foreach(m => wheres += " and qpo.protocolebiologique = '" + m.replace("'", "''") + "'")
        filter.point.foreach(s => wheres += " and qp.identifiant = '" + s.replace("'", "''") + "'")
        filter.network.foreach(reseau => wheres += " and lqr.codereseau = " + quoted(reseau))
        if (filter.campaign.isDefined) wheres += " and qpo.codecampagne = " + quoted(filter.campaign.get)
        // The qp and lqr joins are added only when a condition refers to their alias. The leading
        // space means " qpo." does not match " qp.", because "o" follows "qp".
        if(wheres.contains(" qp."))
            joins += " left join qualitometres_points qp on ql.codequalitometre = qp.codequalitometre"
        if(wheres.contains(" lqr."))
            joins += " left join lien_qualito_reseaux lqr on ql.codequalitometre = lqr.codequalitometre"

        (wheres, joins, otherTables)
    }

    /**
     * Converts any value to a SQL string literal, so O'Neil becomes 'O''Neil'.
     */
    private def quoted(value: Any): String =
        "'" + value.toString.replace("'", "''") + "'"

    /**
     * Play's withTransaction commits when the block returns and rolls back if it throws.
     */
    override def searchTaxons(filter: SearchTaxonsInput): Seq[SearchTaxonsResult] = database.withTransaction { implicit c =>
        searchTaxonsWC(filter)
    }

    override def searchTaxonsWC(filter: SearchTaxonsInput)(implicit c: java.sql.Connection): Seq[SearchTaxonsResult] = {
        val (wheres, joins, otherTables) = getHydrobioFilters(filter)
        // Anorm's #$ inserts the text as raw SQL rather than as a bound parameter, so the
        // fragments become part of the statement itself.
        SQL"""
            select #${taxonsColumns}
            from qualitometres_listes ql #$otherTables
            inner join qualitometres_points_operations qpo on qpo.codequalitometre = ql.codequalitometre and ql.codeoperation = qpo.codeoperation #$joins
            where 1=1 #$wheres
        """.as(SearchTaxonsResult.parser *)
    }

    /**
     * Same as searchTaxons, but reads the 21-column light rows.
     */
    override def searchTaxonsLight(filter: SearchTaxonsInput): Seq[SearchTaxonsResultLight] = database.withTransaction { implicit c =>
        searchTaxonsLightWC(filter)
    }

    override def searchTaxonsLightWC(filter: SearchTaxonsInput)(implicit c: java.sql.Connection): Seq[SearchTaxonsResultLight] = {
        val (wheres, joins, otherTables) = getHydrobioFilters(filter)
        SQL"""
            select #${taxonsLightColumns}
            from qualitometres_listes ql #$otherTables
            inner join qualitometres_points_operations qpo on qpo.codequalitometre = ql.codequalitometre and ql.codeoperation = qpo.codeoperation #$joins
            where 1=1 #$wheres
        """.as(SearchTaxonsResultLight.parser *)
    }

    /**
     * Same as searchTaxons, but reads the 9-column ultra-light rows.
     */
    override def searchTaxonsUltraLight(filter: SearchTaxonsInput): Seq[SearchTaxonsResultUltraLight] = database.withTransaction { implicit c =>
        searchTaxonsUltraLightWC(filter)
    }

    /**
     * Runs on the caller's connection, so it can join a transaction the caller has already opened.
     */
    override def searchTaxonsUltraLightWC(filter: SearchTaxonsInput)(implicit c: java.sql.Connection): Seq[SearchTaxonsResultUltraLight] = {
        val (wheres, joins, otherTables) = getHydrobioFilters(filter)
        SQL"""
            select #${taxonsUltraLightColumns}
            from qualitometres_listes ql #$otherTables
            inner join qualitometres_points_operations qpo on qpo.codequalitometre = ql.codequalitometre and ql.codeoperation = qpo.codeoperation #$joins
            where 1=1 #$wheres
        """.as(SearchTaxonsResultUltraLight.parser *)
    }
}
