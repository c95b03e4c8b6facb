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
