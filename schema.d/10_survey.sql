-- Surveys and declarations: the tables of the survey DAOs and the functions the given SQL calls.

-- Surveys get their id from a sequence; the survey DAOs record who changed them.
CREATE SEQUENCE agri_enquetes_id_seq;
ALTER TABLE agri_enquetes ALTER COLUMN id SET DEFAULT nextval('agri_enquetes_id_seq');
ALTER TABLE agri_enquetes ADD COLUMN datemaj timestamp, ADD COLUMN loginmaj varchar;
ALTER TABLE agri_enquetes_parametres ADD COLUMN parametre varchar, ADD COLUMN valeur varchar;
ALTER TABLE agri_declarations ADD COLUMN datemaj timestamp, ADD COLUMN loginmaj varchar, ADD COLUMN datevalidation timestamp, ADD COLUMN loginvalidation varchar;
ALTER TABLE agri_declarations_intervenants_maj ADD COLUMN codeexploitation integer, ADD COLUMN codeintervenant integer, ADD COLUMN nom varchar,
  ADD COLUMN rue varchar, ADD COLUMN codecommune varchar, ADD COLUMN codepostal varchar, ADD COLUMN telephone varchar, ADD COLUMN email varchar;
ALTER TABLE agri_declarations_mat_maj ADD COLUMN id serial, ADD COLUMN codeexploitation integer, ADD COLUMN codeinstallation integer,
  ADD COLUMN idmateriel integer, ADD COLUMN idmaterielrattachement integer, ADD COLUMN mode varchar;
-- The login of the user who administers the exploitation.
ALTER TABLE agri_exploitations ADD COLUMN loginadministrateur varchar;
-- Low-water period of a management unit (its year is not used).
ALTER TABLE aep_uge ADD COLUMN datedebutetiage timestamp, ADD COLUMN datefinetiage timestamp;

-- Unit need of a culture, in m3 per hectare and per rotation (read by f_calculebesoin).
ALTER TABLE agri_cultures ADD COLUMN besoinunitaire double precision;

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
