-- The one database of both parts: 001_domain (agricultural water service) and 002_belrabex (quality library).

-- Tables read and written by the SQL of 001_domain.

CREATE TABLE codes_sandre (champ varchar, code integer, libelle varchar);
CREATE TABLE communes (codecommune varchar PRIMARY KEY, nom varchar);
CREATE TABLE communes_cp (codecommune varchar, codepostal varchar);
CREATE TABLE contacts (codecontact integer, nom varchar, civilite integer, datenaissance timestamp, adresse varchar, complementadresse varchar, codecommune varchar);
CREATE TABLE intervenants (codeintervenant integer, nom varchar, typestructure integer, representantlegal integer, datefinactivite timestamp, rue varchar, complementadresse varchar, codecommune varchar, codepostal varchar, telephone varchar, portable varchar, fax varchar, email varchar, commentaires varchar, siret varchar);
CREATE TABLE intervenants_codifications (codeintervenant integer, typecodification integer, codification varchar, datedebut timestamp, datefin timestamp);
CREATE TABLE agri_enquetes (id serial, libelle varchar, annee integer, typeenquete integer, commentaires varchar, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_enquetes_parametres (idenquete integer, parametre varchar, valeur varchar);
CREATE TABLE agri_declarations (id integer, enqueteid integer, codeexploitation integer, derniereetape integer, commentaires varchar, datemaj timestamp, loginmaj varchar, datevalidation timestamp, loginvalidation varchar);
CREATE TABLE agri_declarations_pt_prel (enqueteid integer, codeexploitation integer, codeinstallation integer, codeetat integer);
CREATE TABLE agri_declarations_reservoirs_periodes_maj (enqueteid integer);
CREATE TABLE agri_declarations_reservoirs_maj (enqueteid integer);
CREATE TABLE agri_declarations_pompes_maj (enqueteid integer);
CREATE TABLE agri_declarations_ouvrages_maj (enqueteid integer);
CREATE TABLE agri_declarations_mat_maj (enqueteid integer, id serial, codeexploitation integer, codeinstallation integer, idmateriel integer, idmaterielrattachement integer, mode varchar);
CREATE TABLE agri_declarations_intervenants_roles_maj (enqueteid integer);
CREATE TABLE agri_declarations_intervenants_maj (enqueteid integer, codeexploitation integer, codeintervenant integer, nom varchar, rue varchar, codecommune varchar, codepostal varchar, telephone varchar, email varchar);
CREATE TABLE agri_declarations_intervenants_installations_maj (enqueteid integer);
CREATE TABLE agri_declarations_comptages_maj (enqueteid integer);
CREATE TABLE agri_exploitations (codeexploitation integer, codification varchar, codegestionnaire integer, datemaj timestamp, loginadministrateur varchar);
CREATE TABLE agri_exploitations_intervenants (codeexploitation integer, codecontact integer, typeintervenant integer);
CREATE TABLE agri_exploitations_points_prelevements (codeexploitation integer, codeinstallation integer, codeetat integer);
CREATE TABLE agri_prel_usages_previ (idusageprevi integer, enqueteid integer, idexploitation integer, codeinstallation integer, idusage integer, idculture integer, surface double precision, volumedemandeannuel double precision, volumeetiage double precision, volumesmensuels varchar, modeirrigation integer, typesol integer, profondeursol integer, nbrotation integer, sollicitation integer, anneedemande integer, volumeajuste boolean, anneeencours boolean, commentaires varchar);
CREATE TABLE agri_prel_usages_previ_periodes (enqueteid integer, idusage integer, idperiode integer, idnumeroperiode integer);
CREATE TABLE agri_prel_volumes (idexploitation integer, codeinstallation integer, anneedemande integer, idenquete integer, idusageprevi integer, volumedemande double precision, volumedemandeetiage double precision, volumeattribue double precision, volumeattribueetiage double precision, loginattribution varchar, dateattribution timestamp, volumeautorise double precision, volumeautorisetiage double precision, loginautorisation varchar, dateautorisation timestamp, commentaire varchar, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_cultures (cid integer, libelle varchar, idfamille integer, besoinunitaire double precision);
CREATE TABLE agri_cultures_familles (idfamille integer, libelle varchar);
CREATE TABLE agri_usages (idusage integer, description varchar, categorieusage integer);
CREATE TABLE agri_usages_modes_irrigation (id integer, libelle varchar);
CREATE TABLE aep_installations (codeinstallation integer, identifiant varchar, nom varchar, codecommune varchar, localisation varchar, x double precision, y double precision, typeprojection integer, codeuge integer, codesousuge integer);
CREATE TABLE aep_uge (codeuge integer, identifiant varchar, nom varchar, datedebutetiage timestamp, datefinetiage timestamp);
CREATE TABLE agri_prel (codeinstallation integer, typeprelevement integer, natureprelevement integer, codebv integer, codenappeaccompagnement integer, secteursecheresse integer);
CREATE TABLE agri_prel_ouvrages (codeinstallation integer, profondeur double precision, perimetre_modernise boolean, prescriptions_particulieres boolean);
CREATE TABLE agri_prel_reservoirs (codeinstallation integer, identifiant varchar, capacite double precision, typereservoir integer);
CREATE TABLE agri_retenues_types (id integer, nom varchar);
CREATE TABLE lien_installations_info_geo (codeinstallation integer, parcelle varchar, section varchar);
CREATE TABLE bassins_versants (codebv integer, nom varchar);
CREATE TABLE aquiferes (codeaquifere integer, libelle varchar);
CREATE TABLE mat_divers (id integer, code varchar, noserie varchar, codemobilite integer);
CREATE TABLE mat_divers_types (typedivers integer, libelle varchar);
CREATE TABLE mat_divers_situations (id integer, typesite integer, codesite integer, libellesite varchar, datesituation timestamp, datefinsituation timestamp);
CREATE TABLE mat_pompes (id integer, typepompe integer, debitmaxi double precision, debitfonctionnement double precision);
CREATE TABLE mat_comptages (codeinstallation integer, coefflecture double precision);
CREATE TABLE mat_chroniques (idmateriel integer, typemateriel varchar, typemesure integer, datemesure timestamp, datefin timestamp, mesure double precision);
CREATE TABLE agri_repartition_exploitation_materiel (codeexploitation integer, idelement1 integer, idelement2 integer, typelien integer, repartition double precision);
CREATE TABLE piezometres (codepiezometre integer, codebss varchar);
CREATE TABLE agri_tour_eau (id integer, codeexploitation integer, codeinstallation integer, idmateriel integer, jour1 varchar, jour2 varchar, jour3 varchar, jour4 varchar, jour5 varchar, jour6 varchar, jour7 varchar, commentaire varchar, idplage integer, annee integer);
CREATE TABLE agri_tour_eau_plages (idplage integer, annee integer);
CREATE TABLE agri_restrictions (id integer, niveau integer, libelle varchar, description varchar, commentaire varchar, couleur varchar, frequencedesaisie integer, jourdesaisie integer, pourcentagerestriction double precision);
CREATE TABLE agri_pars (id integer, codestatut integer, nom varchar, annee integer, description varchar, reservoirs boolean, periode integer, datemaj timestamp, loginmaj varchar, organisme integer, declarationscompletes boolean);
CREATE TABLE evenements_agri_enquetes (idenquete integer, numero integer, dateevenement timestamp, commentaires varchar, type varchar, typeassocie varchar, idassocie integer, datecloture timestamp, datemaj timestamp, loginmaj varchar, jobexecutionid bigint);

-- Surveys and declarations: the tables of the survey DAOs and the functions the given SQL calls.

CREATE FUNCTION getsandrelabel(p_champ varchar, p_code integer) RETURNS varchar AS $$
  select libelle from codes_sandre where champ = p_champ and code = p_code limit 1
$$ LANGUAGE sql STABLE;

-- Need of a culture: its unit need per hectare, times the surface, times the rotations (one when unset).
CREATE FUNCTION f_calculebesoin(p_idculture integer, p_surface double precision, p_zone integer, p_modeirrigation integer,
                                p_typesol integer, p_profondeursol integer, p_nbrotation integer, p_sollicitation integer,
                                p_anneedemande integer) RETURNS double precision AS $$
  select besoinunitaire * p_surface * coalesce(p_nbrotation, 1) from agri_cultures where cid = p_idculture limit 1
$$ LANGUAGE sql STABLE;

-- Volume of a counter over the window: last reading minus first, times the coefficient; 0 with fewer than two readings.
CREATE FUNCTION f_calc_volume_reel(p_idmat integer, p_coeff double precision, p_start timestamp, p_end timestamp) RETURNS double precision AS $$
  select coalesce(
    (select mesure from mat_chroniques where idmateriel = p_idmat and datemesure between p_start and p_end order by datemesure desc limit 1)
    - (select mesure from mat_chroniques where idmateriel = p_idmat and datemesure between p_start and p_end order by datemesure asc limit 1), 0)
    * coalesce(p_coeff, 1)
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_volume_reel(p_idmat integer, p_coeff double precision, p_start timestamp, p_a integer, p_end timestamp, p_b integer) RETURNS double precision AS $$
  select f_calc_volume_reel(p_idmat, p_coeff, p_start, p_end)
$$ LANGUAGE sql STABLE;

-- First reading at or after the date; last reading at or before it.
CREATE FUNCTION f_calc_premier_index(p_idmat integer, p_date timestamp) RETURNS double precision AS $$
  select mesure from mat_chroniques where idmateriel = p_idmat and datemesure >= p_date order by datemesure limit 1
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_dernier_index(p_idmat integer, p_date timestamp) RETURNS double precision AS $$
  select mesure from mat_chroniques where idmateriel = p_idmat and datemesure <= p_date order by datemesure desc limit 1
$$ LANGUAGE sql STABLE;

-- The usage's requested volume split evenly over its periods ("label : volume, ..."); the whole volume without periods.
CREATE FUNCTION f_calc_volume_repartition(p_idusageprevi integer) RETURNS text AS $$
  select coalesce(
    (select string_agg(label || ' : ' || round(volume::numeric, 2), ', ' order by numero)
       from (select p.idnumeroperiode numero, coalesce(getsandrelabel('USAGES.PERIODES_DETAILS', p.idnumeroperiode), p.idnumeroperiode::text) label,
                    u.volumedemandeannuel / count(*) over () volume
               from agri_prel_usages_previ_periodes p where p.idusage = u.idusageprevi) periodes),
    round(u.volumedemandeannuel::numeric, 2)::text)
  from agri_prel_usages_previ u where u.idusageprevi = p_idusageprevi limit 1
$$ LANGUAGE sql STABLE;

-- PARs: their surveys, scenarios, scenario rules, events; the AUP of the management units and the culture ventilations.

CREATE TABLE agri_pars_enquetes (idpar integer, idenquete integer);
CREATE TABLE agri_pars_scenarios (id integer, idpar integer, nom varchar, codestatut integer, codeuge integer, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_pars_regles (id integer, nom varchar, typeregle varchar, seuil double precision, taux double precision, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_pars_scenarios_regles (idscenario integer, idregle integer, actif boolean);
CREATE TABLE evenements_agri_pars (idpar integer, numero integer, dateevenement timestamp, commentaires varchar, type varchar, typeassocie varchar, idassocie integer, datecloture timestamp, datemaj timestamp, loginmaj varchar, jobexecutionid bigint);

-- Authorised volume of a management unit over a range of years (an open bound counts for every year).
CREATE TABLE aep_uge_aup (codeuge integer, annee integer, anneefin integer, aup double precision);
-- Share (0 to 1) of a culture's yearly volume in the low-water period.
CREATE TABLE agri_cultures_ventilations (idculture integer, partetiage double precision);

-- Referential module: exploitation events, services and their situations, drought sector restrictions.
CREATE TABLE evenements_agri_exploitations (codeexploitation integer, numero integer, dateevenement timestamp, commentaires varchar, type varchar, typeassocie varchar, idassocie integer, datecloture timestamp, datemaj timestamp, loginmaj varchar, jobexecutionid bigint);
CREATE TABLE agri_services (id integer PRIMARY KEY, libelle varchar, cout double precision, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_exploitations_services (codeexploitation integer, idservice integer, quantite double precision);
CREATE TABLE agri_exploitations_services_situations (codeexploitation integer, idservice integer, annee integer, quantite double precision, montant double precision);
CREATE TABLE agri_secteurs_secheresse_restrictions (idsecteur integer PRIMARY KEY, idrestriction integer);

-- Territory volumes and irrigation efficiency

-- Application parameters, per module ("SIEAU" for the territory usage filter)
CREATE TABLE parametres (parametre varchar, module varchar, valeur varchar);

-- Stations linked to a management unit: typestation 1 piezometer, 2 hydrometric, 4 pluviometric
CREATE TABLE aep_uge_stations (codeuge integer, typestation integer, codestation integer, reel boolean, previ boolean, coeffreel double precision, coeffprevi double precision);

-- Measures by station and data type (pluviometry: 1 rain, 3 ETP, 5 temperature)
CREATE TABLE hydrometrie_mesures (codestation integer, typemesure integer, datemesure timestamp, valeur double precision);
CREATE TABLE pluviometrie_mesures (codestation integer, typemesure integer, datemesure timestamp, valeur double precision);
CREATE TABLE piezometrie_mesures (codestation integer, codecapteur integer, typemesure integer, datemesure timestamp, valeur double precision);

-- Thresholds by station type and station code; valeursmensuelles (January first) overrides valeur for its month
CREATE TABLE stations_seuils (typestation varchar, code varchar, nom varchar, valeur double precision, couleur double precision, valeursmensuelles double precision[]);

-- Forecast models and their computed measures
CREATE TABLE iaeau_modeles (idmodele integer, typestation varchar, codestation integer, typemodele varchar);
CREATE TABLE iaeau_mesures_calculees (idmodele integer, typestation varchar, codestation integer, datemesure timestamp, valeur double precision);

-- Outputs of the territory scripts, by object and measure type
CREATE TABLE iaeau_mesures_generiques (typeobjet varchar, idobjet integer, typemesure varchar, datemesure timestamp, valeur double precision, valeur2 double precision, valeur3 double precision, valeur4 double precision);

-- Saved map situations by station type, and the indicator results the station service computed for them
CREATE TABLE situations_cartes (id integer, typestation varchar, typeindicateur varchar);
CREATE TABLE situations_cartes_resultats (idsituation integer, typestation varchar, codestation integer, dateindicateur timestamp, couleurtendance varchar, libelletendance varchar, nomseuil varchar);

-- Tables of the quality library (002_belrabex): qualitometers, their operations, results and taxon lists, their
-- links, saved researches, users, and the tables a qualitometer's deletion clears.

-- Columns in the order of the qualitometer insert (AnormQualitometerDao.insertWC)
CREATE TABLE qualitometres (codequalitometre integer, codebss varchar, nom varchar, codenature integer,
  datecreation timestamp, datefermeture timestamp, x double precision, y double precision, typeprojection integer,
  altitude double precision, commentaires varchar, codecommune varchar, designation varchar, prof_debut double precision,
  prof_fin double precision, prof_recommandee double precision, finalite integer, type_qualitometre integer,
  typepointeau integer, adresse varchar, modegisement integer, codeetat integer, localisation varchar, codecontact integer,
  typestation varchar, her_niveau1 integer, her_niveau2 integer, code_hydro varchar, rang_strahler integer,
  valeur_strahler double precision, type_fr integer, canal varchar, niveautypologiquetheo integer, pk double precision,
  bassinversant_superficie double precision, codebassinversant integer, codebassinversant2 integer,
  codebassinversant3 integer, codebassinversant4 integer, pente double precision, codequalite integer,
  coderepresentativite integer, confidentiel varchar, codepays varchar, codequalitointer integer, riviere varchar,
  loginmaj varchar, datemaj timestamp, classecalcium integer, codepiscicole integer, nbtournees integer,
  codecommunedeclaration varchar, jobexecutionid integer);

CREATE TABLE qualitometres_points_operations (codequalitometre integer, codeoperation integer, datedebut timestamp,
  heuredebut timestamp, datefin timestamp, qualification integer, statut integer, codeproducteur integer,
  supportbiologique varchar, protocolebiologique varchar, codedeterminateur integer, codecampagne integer,
  loginmaj varchar, datemaj timestamp);
-- codequalitometre is compared with quoted decimals ('12.0') by the indices search
CREATE TABLE qualitometres_operations_resultats (id integer, codequalitometre double precision, codeoperation integer,
  indice integer, codeparametre integer, codeunite varchar, resultat double precision, codeaccreditation integer,
  coderemarque integer, codeagrement integer, commentaire varchar, codequalification integer, calcule boolean,
  jobexecutionid integer);
CREATE TABLE qualitometres_listes (codequalitometre integer, codeoperation integer, codeliste integer, indice integer,
  codetaxon varchar, denombrementa double precision, pourcentagea double precision, denombrementb double precision,
  pourcentageb double precision, denombrementc double precision, pourcentagec double precision, codeunite varchar,
  coderemarque integer, denombrementc2 double precision, denombrementp1 double precision, denombrementp2 double precision,
  denombrementp3 double precision, denombrementp4 double precision, denombrementp5 double precision,
  denombrementp6 double precision, denombrementp7 double precision, denombrementp8 double precision,
  denombrementp9 double precision, denombrementp10 double precision, denombrementp11 double precision,
  denombrementp12 double precision, codedeveloppement integer, codetaille integer);
CREATE TABLE campagnes_sites (codecampagne integer, codesite integer);
CREATE TABLE aep_unites_prod_liens (codesite integer, typesite integer);

-- Links of a qualitometer (fr.belrabex.daeau.station.links)
CREATE TABLE qualitometres_ouvrages (codequalitometre integer, codetypeouvrage integer, profondeur double precision, commentaire varchar);
CREATE TABLE lien_qualito_intervenants (codequalitometre integer, codeintervenant integer, referenceinterne varchar, datedebut timestamp, datefin timestamp);
CREATE TABLE systemes_altimetriques_qualito (codequalitometre integer, altitude double precision, datedebut timestamp, datefin timestamp, commentaire varchar);
CREATE TABLE reperes_qualito (codequalitometre integer, hauteur double precision, datedebut timestamp, datefin timestamp, commentaire varchar);
CREATE TABLE lien_qualito_reseaux (codequalitometre integer, codereseau integer, datedebut timestamp, datefin timestamp);
CREATE TABLE modes_mesures_qualito (codequalitometre integer, codemodemesure integer, datedebut timestamp, datefin timestamp);
CREATE TABLE lien_qualito_masse_eau (codequalitometre integer, codemasseeau varchar);
CREATE TABLE lien_qualito_lithologies (codequalitometre integer, codelithologie varchar, profondeur double precision);
CREATE TABLE lien_qualito_type_lithologique (codequalitometre integer, codetypelithologique integer);
CREATE TABLE qualitometres_tubages (codequalitometre integer, profondeurdebut double precision, profondeurfin double precision, diametre double precision, materiau varchar);
CREATE TABLE lien_qualito_fonctions (codequalitometre integer, codefonction integer, datedebut timestamp, datefin timestamp);
CREATE TABLE lien_qualito_usages (codequalitometre integer, codeusage integer, datedebut timestamp, datefin timestamp);
CREATE TABLE lien_qualito_amenagements (codequalitometre integer, typeamenagement integer, commentaire varchar);
CREATE TABLE lien_qualito_accessibilites (codequalitometre integer, codeacces integer, description varchar);
CREATE TABLE qualitometres_info_geo (codequalitometre integer, parcelle varchar, section varchar);
CREATE TABLE intervenants_liste_qualito (codequalitometre integer, codecontact integer, datedebut timestamp, datefin timestamp);
CREATE TABLE qualitometre_localisations (codequalitometre integer, x double precision, y double precision, typeprojection double precision, datedebut timestamp);
CREATE TABLE lien_qualito_aquiferes (codequalitometre integer, codeaquifere integer);
CREATE TABLE lien_qualito_entite_hydro (codequalitometre integer, codeentitehydro varchar);
CREATE TABLE qualitometres_points (codequalitometre integer, identifiant varchar, libelle varchar);

CREATE TABLE qualitometres_recherches (id integer, titre varchar, typerecherche integer, filtre_json jsonb,
  login varchar, loginmaj varchar, datemaj timestamp);

CREATE TABLE utilisateurs (login varchar PRIMARY KEY, isadmin varchar);
CREATE TABLE utilisateurs_habilitations (login varchar, habilitation varchar);
CREATE TABLE utilisateurs_stations (login varchar, typestation varchar, identifiant varchar, modeselect varchar);
CREATE TABLE utilisateurs_favoris (login varchar, identifiant varchar);

-- Other rows of a qualitometer, cleared by its deletion
CREATE TABLE evenements_qualito (codequalitometre integer);
CREATE TABLE qualitometre_photo (codequalitometre integer);
CREATE TABLE qualitometres_superpositions_selection (codequalitometre integer);
CREATE TABLE bulletins_qualito_selection (codequalitometre integer);
CREATE TABLE qualitometre_bulletins (codequalitometre integer);
CREATE TABLE lien_qualito_etats (codequalitometre integer);
CREATE TABLE qualitometres_operations_liste (codequalitometre integer);
CREATE TABLE qualitometres_operations_prelevements (codequalitometre integer);
CREATE TABLE qualitometres_operations_rec (codequalitometre integer);
CREATE TABLE qualitometres_points_operations_reseaux (codequalitometre integer);
CREATE TABLE qualitometres_points_operations_env (codequalitometre integer);
CREATE TABLE prelevements (codequalitometre integer);
CREATE TABLE prelevements_echantillons (codequalitometre integer);
CREATE TABLE prelevements_dossiers (codequalitometre integer);
CREATE TABLE prelevements_finalites (codequalitometre integer);
CREATE TABLE chroniques_analyses (codequalitometre integer);
CREATE TABLE mat_capteurs_situations (id integer, typesite integer, codesite integer);
CREATE TABLE mat_centrales_situations (id integer, typesite integer, codesite integer);
CREATE TABLE mat_batteries_situations (id integer, typesite integer, codesite integer);
CREATE TABLE lien_stations (idstation varchar, typestation integer, idstationliee varchar, typestationliee integer);
CREATE TABLE ades_liste_piezometres (codebss varchar, projet varchar);
