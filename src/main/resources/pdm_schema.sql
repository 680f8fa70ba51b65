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
