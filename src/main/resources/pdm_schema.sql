CREATE TABLE IF NOT EXISTS t_mpdm_confmatrix (fid BIGINT, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_mpdm_confmatrixentryval (fid BIGINT, ffeaturecolumnid BIGINT, ffeaturevalue VARCHAR(255), frowindex INT, fgroup VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_pdm_featuredefinition (fid BIGINT, fnumber VARCHAR(100), ffeaturetype VARCHAR(10));

-- J36 preset data (init items 01, 02, 05)
CREATE TABLE IF NOT EXISTS t_mrp_bftransfer (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fsrcbill VARCHAR(100), forgid BIGINT, fcreateorgid BIGINT, fmodifierid BIGINT, fmodifytime TIMESTAMP, ffilter_tag CLOB);
CREATE TABLE IF NOT EXISTS t_mrp_rsregister (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), forgid BIGINT, fcreateorgid BIGINT, fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_mrp_rsdataconfig (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fcgnumberid BIGINT, fbillfieldtransferid BIGINT, fenable CHAR(1), fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_mrp_algoregister (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fclassname VARCHAR(255), forgid BIGINT, fcreateorgid BIGINT, fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_mrp_businessplan (fid BIGINT PRIMARY KEY, fxml_tag CLOB, fcellsdata_tag CLOB);
CREATE TABLE IF NOT EXISTS t_pdm_ecorequirefillter (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), ffilterrulevalue CLOB, fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_fmm_ecobomentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fbomentryid BIGINT, fentryrefnos VARCHAR(100), fentrygroupnos VARCHAR(100), frefkey CHAR(1), fgroupkey CHAR(1), festimatestatus CHAR(1), facttime TIMESTAMP, fvaliddate TIMESTAMP, finvaliddate TIMESTAMP, fusedqty DECIMAL(23,10), fentrymode CHAR(1), fbomentry BIGINT, fmaterialid BIGINT, fentrymatid BIGINT, ffeaturetype BIGINT, ftype CHAR(1));
CREATE TABLE IF NOT EXISTS T_PDM_ESTIMATERESULT (fid BIGINT PRIMARY KEY, fupdateecoresultmsg VARCHAR(255), FUPDATEECORESULT CLOB);

-- J23/J24 change effect on component lists and operation plans
CREATE TABLE IF NOT EXISTS t_pdm_mftbomentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fvaliddate TIMESTAMP, finvaliddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pdm_superbomchrulentry (fentryid BIGINT, fchararuleid BIGINT);
CREATE TABLE IF NOT EXISTS t_pdm_bom_eco (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbillstatus CHAR(1), fchangetype CHAR(1), fauditdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pdm_bomecopentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fecobomid BIGINT, fbomid BIGINT, fecorouteid BIGINT, frouteid BIGINT, fentryversioncontrol CHAR(1), fecotype BIGINT, fvaliddate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pom_manustockentry (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fmaterielmasterid BIGINT, fqtynumerator DECIMAL(23,10), fqtydenominator DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_pom_manustockentry_a (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fbomentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_om_mftstockentry (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fbomentryid BIGINT, fmaterielmasterid BIGINT, fqtynumerator DECIMAL(23,10), fqtydenominator DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_pom_xmftorderentry_s (fentryid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbillstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_pom_xmanustockentry (fdetailid BIGINT PRIMARY KEY, fmaterielmasterid BIGINT);
CREATE TABLE IF NOT EXISTS t_pom_xmanustockentry_a (fdetailid BIGINT PRIMARY KEY, fbomentryid BIGINT, fentrychangetype CHAR(1));
CREATE TABLE IF NOT EXISTS t_pom_xmanustockentry_b (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fstockid BIGINT, fstockentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_om_xmftorderentry_s (fentryid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbillstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_om_xmftstockentry (fdetailid BIGINT PRIMARY KEY, fbomentryid BIGINT, fmaterielmasterid BIGINT);
CREATE TABLE IF NOT EXISTS t_om_xmftstockentry_a (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fstockid BIGINT, fstockentryid BIGINT, fentrychangetype CHAR(1));
CREATE TABLE IF NOT EXISTS t_pdm_effectorderbill (fid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_pdm_effectorderentry (fentryid BIGINT PRIMARY KEY, fid BIGINT);
CREATE TABLE IF NOT EXISTS t_pdm_effectorderafter (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fupdateresult CHAR(1));

-- J12/J13 BOM search: batch quantity ranges of an entry, workstation usage of an entry
CREATE TABLE IF NOT EXISTS t_pdm_mftbomqtyentry (fentryid BIGINT, fbatchstartqty DECIMAL(23,10), fbatchendqty DECIMAL(23,10), fisstepfix BOOLEAN, fqtynumerator DECIMAL(23,10), fqtydenominator DECIMAL(23,10), ffixscrap DECIMAL(23,10), fscraprate DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_fmm_bomworkstation (fentryid BIGINT, fworkcenter BIGINT, fworkstation BIGINT, fworkentryqty DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_pdm_ecorouteoperation (fentryid BIGINT PRIMARY KEY, fid BIGINT, facttime TIMESTAMP, fentrymode CHAR(1), foldprocessentryid BIGINT, fnewprocessentryid BIGINT, festimatestatus CHAR(1), foperationno VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_pom_manftechentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, foprsourceentryid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_om_mfttechnicse3 (fentryid BIGINT PRIMARY KEY, fid BIGINT, foprsourceentryid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_sfc_xmftorderentry_m (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbillstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_sfc_xmanftechentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, foprentryid BIGINT, foprmanftechid BIGINT, foprsourceentryid VARCHAR(36), foprchangetype CHAR(1));

-- J25-J28 change upkeep (EcoUtils, EcoCopUtils, EcoRouteUtils): change rows of component-list entries
-- (the columns this code uses on the tables above are in their CREATE TABLE)
CREATE TABLE IF NOT EXISTS t_fmm_ecobomcopentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fentrymode CHAR(1), foldcopentryid BIGINT, fnewcopentryid BIGINT);

-- J8-J10 product configuration: selected features and feature values of a configuration
CREATE TABLE IF NOT EXISTS t_pdm_prodconffeaturedef (fid BIGINT, ffeatureid BIGINT, fitemselector VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_pdm_prodconffeatureval (fid BIGINT, ffeaturedefnoid BIGINT, fentryvalue VARCHAR(255), fentryvaluename VARCHAR(255));
