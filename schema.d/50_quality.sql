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
