-- Referential module: exploitation events, services and their situations, drought sector restrictions.
CREATE TABLE evenements_agri_exploitations (codeexploitation integer, numero integer, dateevenement timestamp, commentaires varchar, type varchar, typeassocie varchar, idassocie integer, datecloture timestamp, datemaj timestamp, loginmaj varchar, jobexecutionid bigint);
CREATE TABLE agri_services (id integer PRIMARY KEY, libelle varchar, cout double precision, datemaj timestamp, loginmaj varchar);
CREATE TABLE agri_exploitations_services (codeexploitation integer, idservice integer, quantite double precision);
CREATE TABLE agri_exploitations_services_situations (codeexploitation integer, idservice integer, annee integer, quantite double precision, montant double precision);
CREATE TABLE agri_secteurs_secheresse_restrictions (idsecteur integer PRIMARY KEY, idrestriction integer);
