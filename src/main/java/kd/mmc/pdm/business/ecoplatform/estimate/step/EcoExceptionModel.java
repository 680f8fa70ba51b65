/*
 * Holds an exception message together with its exception type. Both values are set once in the
 * constructor and are only read afterwards.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

public class EcoExceptionModel {
	/*
	 * 异常信息。
	 */
	private String exceptionInfo;
	
	/*
	 * 异常类型。
	 */
	private String exceptionType;
	
	public EcoExceptionModel(String exceptioninfo,String exceptiontype) {
		this.exceptionInfo = exceptioninfo;
		this.exceptionType = exceptiontype;
	}
	//异常类型
	public String getExceptionType() {
		return exceptionType;
	}
	//异常信息
	public String getExceptionInfo() {
		return exceptionInfo;
	}
}
