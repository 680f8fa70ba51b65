/*
 * Provides the shared base for data initializers: init stores the target entity, template number
 * and name, and organization, which the lookup, route, cache and save helpers then read.
 * Subclasses override checkData, checkIsExistsData, execInitData and execSqlData; the base
 * versions report no problem, no existing data and a null result. Records are prepared with
 * buildDefault and stored either directly through saveData or through saveDataByOperator, which
 * runs save and optionally submit and audit. Classpath resources supply XML, text and SQL content,
 * and execSqlFieldData runs SQL files on a chosen database route while counting the statements it
 * executes.
 */
package kd.mmc.pdm.business.init.impl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoCommonBusiness;
import kd.mmc.pdm.business.init.IPdmInitBase;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * 抽象的基础数据初始化抽象类
 */
public class AbstractInitBaseImpl implements IPdmInitBase {
	private static final Log log = LogFactory.getLog(AbstractInitBaseImpl.class);

	/**
	 * Entity number read by the single-argument lookup, getDBRoute and the no-argument clearCache;
	 * empty until init runs.
	 */
	private String entityNumber = "";// 初始化实体
	private String initBaseNumber = "";// 初始化模板的编码
	private String initBaseName = "";// 初始化模板的名称
	/**
	 * Organization used as the create org in lookups and as the scope of cache clearing; 0 until
	 * init runs.
	 */
	private Long orgId = 0L;// 初始化组织

	/**
	 * 初始化对象
	 * 
	 * @param entityNumber   初始化实体
	 * @param initBaseNumber 初始化模版编码
	 * @param initBaseName   初始化模版名称
	 * @param orgId          默认初始化组织
	 */
	public void init(Long orgId, String initBaseNumber, String initBaseName, String entityNumber) {
		// Stores the four values the other helpers depend on; subclass constructors call this, as
		// BizPlanInitImpl does.
		setEntityNumber(entityNumber);
		setInitBaseNumber(initBaseNumber);
		setInitBaseName(initBaseName);
		setOrgId(orgId);
	}

	/**
	 * 获取初始化的实体
	 * 
	 * @return
	 */
	public String getEntityNumber() {
		return entityNumber;
	}

	/**
	 * 设置初始化实体
	 * 
	 * @param entitynumber
	 * @return
	 */
	public void setEntityNumber(String entitynumber) {
		this.entityNumber = entitynumber;
	}

	public String getInitBaseNumber() {
		return initBaseNumber;
	}

	public void setInitBaseNumber(String initbasenumber) {
		this.initBaseNumber = initbasenumber;
	}

	public String getInitBaseName() {
		return initBaseName;
	}

	public void setInitBaseName(String initbasename) {
		this.initBaseName = initbasename;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgid) {
		this.orgId = orgid;
	}

	@Override
	public String checkData() {
		// An empty message means the data passed; subclasses return non-empty text to give the
		// reason initialization must not go ahead.
		String msg = "";
		return msg;
	}

	public Long getDynamicObjectId(String entityNumber, Long orgId, String number) {
		// Matches on create org and number; when several records match, the first returned id is
		// used, and 0 means none was found.
		QFilter qfilter = new QFilter("createorg", "=", orgId);
		qfilter.and(new QFilter("number", "=", number));
		DynamicObjectCollection coll = QueryServiceHelper.query(entityNumber, "id", new QFilter[] { qfilter });
		if (coll != null && !coll.isEmpty())
			return coll.get(0).getLong("id");
		return 0L;
	}

	public boolean checkIsEnable(String entityNumber, Long id) {
		QFilter qfilter = new QFilter("id", "=", id);
		// These are the same status and enable values buildDefault writes, so a record saved after
		// buildDefault passes this check.
		qfilter.and(new QFilter("status", "=", "C"));
		qfilter.and(new QFilter("enable", "=", "1"));
		return QueryServiceHelper.exists(entityNumber, new QFilter[] { qfilter });
	}

	public DynamicObject getDynamicObject(String entityNumber, Long orgId, String number) {
		Long id = getDynamicObjectId(entityNumber, orgId, number);
		// An id of 0 means no match, so null is returned, which buildDefault takes as the signal
		// to create a new record.
		if (id != null && !id.equals(0L)) {
			return BusinessDataServiceHelper.loadSingle(id, entityNumber);
		}
		return null;
	}

	public DynamicObject getDynamicObject(String number) {
		// Uses the entity and org stored by init.
		return getDynamicObject(getEntityNumber(), getOrgId(), number);
	}

	public DynamicObject getOrg() {
		return BusinessDataServiceHelper.loadSingleFromCache(getOrgId(), "bos_org");
	}

	public String execInitData() {
		return null;
	}

	/**
	 * 设置默认字段、状态等
	 * 
	 * @param entityNumber
	 * @param newObject    如果为null，则新建并赋默认值
	 */
	public DynamicObject buildDefault(String entityNumber, DynamicObject newObject) {
		// The user id and time are taken once so that creator and modifier, and create and modify
		// times, match on a new record.
		Long currentUserId = RequestContext.get().getCurrUserId();
		Date currentDate = new Date();
		// Only a new object gets an id, master id, creator and create time; an existing object
		// keeps these and just has its control, status and modifier fields reset.
		if (newObject == null) {
			newObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
			newObject.set("id", ORM.create().genLongId(entityNumber));
			newObject.set("masterid", newObject.get("id"));
			newObject.set("creator", currentUserId);
			newObject.set("createtime", currentDate);
		}
		// 默认数据都是私有
		newObject.set("ctrlstrategy", "7");
		newObject.set("enable", "1");
		newObject.set("status", "C");
		newObject.set("modifier", currentUserId);
		newObject.set("modifytime", currentDate);
		return newObject;
	}

	public String getDbKey(String entity) {
		// The route key comes from the entity's metadata, so the route follows whichever database
		// the entity is mapped to.
		return ORM.create().getDataEntityType(entity).getDBRouteKey();
	}

	public void saveData(DynamicObject newObject) {
		// Saves directly, without the save, submit and audit operations that saveDataByOperator
		// runs.
		SaveServiceHelper.save(new DynamicObject[] { newObject });
	}

	/**
	 * 根据实体单据状态 自动处理提交审核等
	 */
	public void saveDataByOperator(DynamicObject newObject, boolean isSubmitAudit) {
		OperateOption option = getOperateOption();
		String entityNumber = newObject.getDataEntityType().getName();
		// Any non-empty error text from the save aborts with a KDBizException before submit or
		// audit are attempted.
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityNumber,
				new DynamicObject[] { newObject }, option);
		if (saveResult.getAllErrorOrValidateInfo() != null) {
			String errorString = PlatformUtils.getErrorMsg(saveResult);
			if (!StringUtils.isEmpty(errorString)) {
				String errorStr = String.format(
						ResManager.loadKDString("保存数据时发生错误：%1$s", "AbstractInitBaseImpl_01", "mmc-pdm-business"),
						errorString);
				throw new KDBizException(errorStr);
			}
		}
		if (isSubmitAudit) {
			// Only ids that saved successfully go on to submit, and only ids that submitted
			// successfully go on to audit.
			List<Object> successDataList = saveResult.getSuccessPkIds();
			OperationResult operationResult = OperationServiceHelper.executeOperate("submit", entityNumber,
					successDataList.toArray(), getOperateOption());
			// Submit and audit errors are read through EcoCommonBusiness.getErrorMsg, while the
			// save result is read through PlatformUtils.getErrorMsg.
			String errorMsg = EcoCommonBusiness.getErrorMsg(operationResult);
			if (!StringUtils.isEmpty(errorMsg)) {
				String errorStr = String.format(
						ResManager.loadKDString("提交数据时发生错误：%1$s", "AbstractInitBaseImpl_02", "mmc-pdm-business"),
						errorMsg);
				throw new KDBizException(errorStr);
			}
			List<Object> submitSuccessPkList = operationResult.getSuccessPkIds();
			operationResult = OperationServiceHelper.executeOperate("audit", entityNumber,
					submitSuccessPkList.toArray(), getOperateOption());
			errorMsg = EcoCommonBusiness.getErrorMsg(operationResult);
			if (!StringUtils.isEmpty(errorMsg)) {
				String errorStr = String.format(
						ResManager.loadKDString("审核数据时发生错误：%1$s", "AbstractInitBaseImpl_03", "mmc-pdm-business"),
						errorMsg);
				throw new KDBizException(errorStr);
			}
		}
	}

	/**
	 * 实体操作可选标识
	 * 
	 * @return
	 */
	public OperateOption getOperateOption() {
		// A new option object is built on each call, so each operation gets its own copy; every
		// variable is passed as a string, with a batch size of 50.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		option.setVariableValue("batchop_batchsize", "50");
		option.setVariableValue("needlog", String.valueOf(true));
		return option;
	}

	public static boolean isEn_US() {
		// The comparison ignores case, so 'en_us' also counts as English.
		return kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(ResManager.getLanguage(), "en_US");
	}

	public String enName(String fileName) {
		// Example: 'eco_eatimate_bizset_init' becomes 'eco_eatimate_bizset_init_en', which
		// getXmlString then reads with '.xml' appended.
		return fileName + "_en";
	}

	/**
	 * 获取业务方案中的xml数据
	 * 
	 * @param fileName
	 * @return
	 */
	public String getXmlString(String fileName) {
		// 建造一个saxReader对象,其作用是把xml文件读取到内存中
		SAXReader saxReader = new SAXReader();
		String xmlString = "";
		// The name gets '.xml' appended and, because of the leading '/', is looked up from the
		// classpath root.
		String fullFileName = fileName + ".xml";
		try {
			// 注意哦,这个url是相对路径,前面的/就像是相对路径./
			try (InputStream input = AbstractInitBaseImpl.class.getResourceAsStream("/" + fullFileName)) {
				// 第一个参数是一个输入流,从那个输入流中可以读取到xml文件
				// read完后,整个xml文件被读取进了内存,已经成为了一个树状对象
				Document document = saxReader.read(input);
				// 获取xml的字符串表现形式
				xmlString = document.asXML();
			}
		} catch (Exception e) {
			// Any read or parse failure is logged and rethrown as a KDBizException naming the
			// file, so callers never receive a partial string.
			log.error(e);
			xmlString = "";
			String errorStr = String.format(
					ResManager.loadKDString("读取%1$s文件失败：%2$s", "AbstractInitBaseImpl_04", "mmc-pdm-business"),
					fullFileName, e.getMessage());
			throw new KDBizException(errorStr);
		}
		// The returned text is the document as dom4j serializes it after parsing, not the raw file
		// bytes.
		return xmlString;
	}

	public String getSqlString(String fileName) {
		// Appends '.sql'; getTxtString below passes the name through with no extension.
		return getUTF8String(fileName + ".sql");
	}

	public String getTxtString(String fileName) {
		return getUTF8String(fileName);
	}

	public String getUTF8String(String fullFileName) {
		StringBuilder sqlFiels = new StringBuilder();
		// 注意哦,这个url是相对路径,前面的/就像是相对路径./
		try (InputStream input = AbstractInitBaseImpl.class.getResourceAsStream("/" + fullFileName);) {
			// A missing resource leaves input null, so an empty string is returned instead of an
			// exception.
			if (input != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					// Lines are joined with a space instead of newline characters, so a -- comment in
					// mid-file would swallow the rest of the text. Statements therefore need ';'
					// separators rather than line breaks.
					if (sqlFiels.length() > 0)
						sqlFiels.append(' ');
					// Example: the lines 'DELETE FROM t;' and 'INSERT INTO t VALUES (1);' become
					// 'DELETE FROM t; INSERT INTO t VALUES (1);'.
					sqlFiels.append(line);
				}
			}
		} catch (Exception e) {
			log.error(e);
			String errorStr = String.format(
					ResManager.loadKDString("读取%1$s文件失败：%2$s", "AbstractInitBaseImpl_04", "mmc-pdm-business"),
					fullFileName, e.getMessage());
			throw new KDBizException(errorStr);
		}
		return sqlFiels.toString();
	}

	/**
	 * 获取组织名称
	 * 
	 * @param orgId
	 * @return
	 */
	public String getOrgName(Long orgId) {
		// Reads the name from cached organization data rather than querying the database.
		DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
		return org.getString("name");
	}

	public boolean isPrivateCtrl(String ctrl) {
		// '7' is the control strategy value that buildDefault writes into ctrlstrategy.
		return "7".equals(ctrl);
	}

	/**
	 * 获取组织默认的控制策略
	 * 
	 * @param orgId
	 * @return
	 */
	public String getDefaultCt(String entityNumber, String orgId) {
		// Falls back in order: the strategy set for this entity and org, then the entity's default
		// control strategy record, then '5' when neither exists.
		String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityNumber, orgId);
		if (StringUtils.isEmpty(ctrlStrategy)) {
			DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityNumber);
			if (defCtrlStrDO == null) {
				ctrlStrategy = "5";
			} else {
				ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
			}
		}
		return ctrlStrategy;
	}

	public DBRoute getDBRoute() {
		// Built from the stored entity's route key, so SQL runs against the database that entity
		// is mapped to.
		return new DBRoute(getDbKey(getEntityNumber()));
	}

	/**
	 * 获取scm数据库路由
	 * 
	 * @return
	 */
	public DBRoute getScmDBRoute() {
		// A fixed route named 'scm', independent of the stored entity.
		return new DBRoute("scm");
	}

	/**
	 * 清理当前初始化实体的缓存
	 */
	public void clearCache() {
		clearCache(getEntityNumber());
	}

	/**
	 * 清理指定实体的缓存
	 */
	public void clearCache(String entityNumber) {
		// 使用帮助类进行缓存刷新 清除强基缓存
		BaseDataService baseDataService = new BaseDataService();
		// Clears the filter cache for this entity and the stored org, then refreshes the use range
		// for a one-element list holding that same org; the org comes from getOrgId even when
		// another entity is passed.
		baseDataService.clearBaseDataFilterCache(entityNumber, getOrgId());
		// 清除 包含组织内使用和上下级组织 清除基础缓存
		List<Long> orgIDList = new ArrayList<>(1);
		orgIDList.add(getOrgId());
		BaseDataServiceHelper.refreshBaseDataUseRange(entityNumber, orgIDList);
	}

	/**
	 * 每个初始化子类可以实现执行多个sql操作
	 * 
	 * @return
	 */
	public String execSqlData() {
		// The base runs nothing and returns null.
		return null;
	}

	/**
	 * 通过后是否存在数据，作为判断是否执行的标志
	 * 
	 * @return
	 */
	public boolean checkIsExistsData() {
		// The base reports no existing data.
		return false;
	}

	/**
	 * 按文件执行sql(并且：执行可方便初始化日志追踪记录)
	 * @param dbRoute
	 * @param fileName
	 * @param sqlLoop
	 * @param isSplit
	 * @return
	 */
	public int execSqlFieldData(DBRoute dbRoute,String fileName, int sqlLoop, boolean isSplit) {
		String sqlFiles = getSqlString(fileName);
		// Starts from the caller's sequence and goes up by one for each executed statement; the
		// result is returned so counting can continue across calls.
		int currentSeq = sqlLoop;// 这个值还需要往外传
		// Unsplit, the whole file runs as one statement, so the blank and comment checks in
		// execSql look only at its start.
		if (!isSplit) {
			if (execSql(dbRoute,sqlFiles)) {
				currentSeq++;
				log.info("---mmc.pdm.AbstractInitBaseImpl.execSqlData,seq=" + sqlLoop + ",orgId = " + getOrgId()
						+ ",fileName=" + fileName + ",sql=" + sqlFiles);
			}
			return currentSeq;
		}
		// Splitting on ';' also breaks any semicolon inside a string literal, so split files must
		// not contain one. Because getUTF8String joins lines with a space, each statement
		// must end with ';'.
		String sqls[] = sqlFiles.split(";");
		for (String sql : sqls) {
			if (execSql(dbRoute,sql)) {
				currentSeq++;
				log.info("---mmc.pdm.AbstractInitBaseImpl.execSqlData,seq=" + sqlLoop + ",orgId = " + getOrgId()
						+ ",fileName=" + fileName + ",sql=" + sql);
			}
		}
		return currentSeq;
	}

	public long getDataTablePkId(DBRoute dbRoute,String sql, String number, Long orgId) {
		long id = 0L;
		// The SQL must take two parameters in the order number, org id and return an 'fid' column;
		// with several rows the last row's fid wins, and 0 means no row.
		try (DataSet ds = DB.queryDataSet(AbstractInitBaseImpl.class.getName() + "_getDataTablePkId", dbRoute,
				sql, new Object[] { number, orgId })) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				id = arow.getLong("fid");
			}
		}
		return id;
	}

	private boolean execSql(DBRoute dbRoute,String sql) {
		// Trimming first means blank text and text starting with '//' or '--' are skipped and
		// reported as false, which keeps them out of execSqlFieldData's count.
		sql = sql.trim();
		if (StringUtils.isEmpty(sql))
			return false;
		if (sql.startsWith("//") || sql.startsWith("--"))
			return false;
		DB.execute(dbRoute, sql);
		return true;
	}
}
