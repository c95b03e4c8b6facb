-- PARs: their surveys, scenarios, scenario rules, events; the AUP of the management units and the culture ventilations.

ALTER TABLE agri_pars ADD COLUMN nom varchar, ADD COLUMN annee integer, ADD COLUMN description varchar,
  ADD COLUMN reservoirs boolean, ADD COLUMN periode integer, ADD COLUMN datemaj timestamp, ADD COLUMN loginmaj varchar,
  ADD COLUMN organisme integer, ADD COLUMN declarationscompletes boolean;
CREATE TABLE agri_pars_enquetes (idpar integer, idenquete integer);
CREATE TABLE agri_pars_scenarios (id integer, idpar integer, nom varchar, codestatut integer, codeuge integer, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_pars_regles (id integer, nom varchar, typeregle varchar, seuil double precision, taux double precision, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_pars_scenarios_regles (idscenario integer, idregle integer, actif boolean);
CREATE TABLE evenements_agri_pars (idpar integer, numero integer, dateevenement timestamp, commentaires varchar, type varchar, typeassocie varchar, idassocie integer, datecloture timestamp, datemaj timestamp, loginmaj varchar, jobexecutionid bigint);

-- Columns of the declaration volumes that agri_prel_volumes lacks.
ALTER TABLE agri_prel_volumes ADD COLUMN commentaire varchar, ADD COLUMN datemaj timestamp, ADD COLUMN loginmaj varchar;

-- Authorised volume of a management unit over a range of years (an open bound counts for every year).
CREATE TABLE aep_uge_aup (codeuge integer, annee integer, anneefin integer, aup double precision);
-- Share (0 to 1) of a culture's yearly volume in the low-water period.
CREATE TABLE agri_cultures_ventilations (idculture integer, partetiage double precision);
