/*
 * Contract for initialization steps: validation, existing-data check, data setup and SQL setup.
 */
package kd.mmc.pdm.business.init;

public interface IPdmInitBase {

	/**
	 * 校验数据通过后，再执行初始化数据
	 * 
	 * @return
	 */
	public String checkData();

	public String execInitData();

	public String execSqlData();

	public boolean checkIsExistsData();

}
