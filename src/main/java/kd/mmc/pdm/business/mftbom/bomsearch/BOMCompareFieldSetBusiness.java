package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 物料清单比较数据源设置
 *
 */
public class BOMCompareFieldSetBusiness {
	// 默认要显示的字段
	public static List<String> defaultFieldList = new ArrayList<>(128);

	// 增加的字段
	public static List<String> addFieldList = new ArrayList<>(128);

	// 删除的字段
	public static List<String> delFieldList = new ArrayList<>(128);

	/**
	 * 获取默认字段列表，每个字段以 字段名[no] as 别名 的方式组成
	 * 
	 * @param no <br>
	 *            比较序列号标识
	 * @return 默认字段
	 */
	public static List<String> getDefaultField(String no, String showType) {
		// 每次新建列表
		List<String> defaultFieldList = new ArrayList<>(128);
		// Each call builds and returns its own list, so lists held by earlier callers are not touched.
		if (no == null) {
			no = "";
		}
		defaultFieldList.add("bomlevel" + no + " as bomlevel");
		defaultFieldList.add("entrymaterialId" + no + " as entrymaterialId");
		defaultFieldList.add("entrymaterialattr" + no + " as entrymaterialattr");// 子项物料特征
		defaultFieldList.add("entryversion" + no + " as entryversion");// 子项版本
		defaultFieldList.add("entryunit" + no + " as entryunit");// 单位
		defaultFieldList.add("entryqtytype" + no + " as entryqtytype");// 用量类型
		defaultFieldList.add("entryisreplace" + no + " as entryisreplace");// 是否替代料
		defaultFieldList.add("commonused as commonusedleft");// 一般默认显示列，这里采用别名进行区分
		defaultFieldList.add("commonused1 as commonusedright");// 一般默认显示列，这里采用别名进行区分

		// With a non-empty no, isAdapt reads the unsuffixed column; with null or "" it reads
		// entrymaterialId1, so "" and null behave alike here.
		if (!"".equals(no) && no != null) {
			// 此标识不显示，仅用作比较数据源处理的，用来比较是否存在这两条子项
			defaultFieldList.add("entrymaterialId as isAdapt");
		} else {
			// Only this isAdapt line sees the reassigned no; the fields built above keep the empty
			// suffix.
			no = "1";
			defaultFieldList.add("entrymaterialId" + no + " as isAdapt");
		}
		// 物料id
		defaultFieldList.add("productMaterialId");
		defaultFieldList.add("productMaterialId1");
		return defaultFieldList;
	}

	/**
	 * 获取最终要显示的字段（默认显示字段和个性化显示配置字段）
	 * 
	 * @param no <br>
	 *            比较序列号标识
	 * @return 最终显示字段
	 */
	public static List<String> getSelectField(String no, String showType) {
		// The add and delete steps below edit the list returned by getDefaultField in place.
		if (no == null) {
			no = "";
		}
		List<String> defaultList = getDefaultField(no, showType);
		if (addFieldList != null && !addFieldList.isEmpty()) {
			// 将增加列字段加入集合
			defaultList = addNewField(defaultList, addFieldList, no);
		}
		// Deletion runs after addition, so a field named in both lists is dropped from the result.
		if (delFieldList != null && !delFieldList.isEmpty()) {
			// 删除字段列表列
			defaultList = delOldField(defaultList, delFieldList, no);
		}
		return defaultList;
	}

	/**
	 * 添加新的关注列
	 * 
	 * @param defaultList <br>
	 *            默认字段列表
	 * @param newList <br>
	 *            新增字段列表
	 * @return 添加新列后的字段列表
	 */
	public static List<String> addNewField(List<String> defaultList,
			List<String> newList, String no) {

		if (newList != null && !newList.isEmpty()) {
			for (int i = 0; i < newList.size(); i++) {
				// 为了保持默认字段的个性化显示，处理过后的字段都以 值 as 别名的方式来处理的
				// 如果集合中不包含新的额外字段，则加入
				String field = newList.get(i);
				// Each extra field is added twice, once unsuffixed and once with no, and both get
				// the plain name as alias; e.g. "wbs" with no "1" gives "wbs as wbs" and "wbs1 as
				// wbs".
				if (!defaultList.contains(field + " as " + field)) {
					defaultList.add(field + " as " + field);
				}
				// The contains checks keep the list free of duplicates when the same field is
				// added again.
				if (!defaultList.contains(field + no + " as " + field)) {
					defaultList.add(field + no + " as " + field);
				}
			}
			return defaultList;
		}
		return defaultList;
	}

	/**
	 * 删除默认列 <br>
	 * 从defaultList中移除delList中的字段
	 * 
	 * @param defaultList <br>
	 *            默认字段列表
	 * @param delList <br>
	 *            移除字段列表
	 * @return 去除后的字段列表
	 */
	public static List<String> delOldField(List<String> defaultList,
			List<String> delList, String no) {
		if (delList != null && !delList.isEmpty()) {
			for (int i = 0; i < delList.size(); i++) {
				// 为了保持默认字段的个性化显示，处理过后的字段都以 值 as 别名的方式来处理的
				// 如果此字段在默认集合中，则删除
				String field = delList.get(i);
				// Removal only matches the exact "x as x" and "xno as x" forms built by
				// addNewField; default entries with other aliases are not touched.
				defaultList.remove(field + " as " + field);
				defaultList.remove(field + no + " as " + field);
			}
			return defaultList;
		}
		return defaultList;
	}

	/**
	 * 保存增加的字段
	 * 
	 * @param addList <br>
	 *            增加字段
	 */
	public static void addField(List<String> addList) {
		// Clearing empties the previous list object, which may be a list a caller passed in
		// earlier; the field then points at the caller's list, so later changes by that caller
		// show up here.
		if (addFieldList != null && addFieldList != addList) {
			addFieldList.clear();
		}
		addFieldList = addList;
	}

	/**
	 * 保存移除的字段
	 * 
	 * @param delList <br>
	 *            移除字段
	 */
	public static void delField(List<String> delList) {
		// Same ordering as addField: the old list is emptied first, then the caller's list object
		// itself is kept.
		if (delFieldList != null && delFieldList != delList) {
			delFieldList.clear();
		}
		delFieldList = delList;
	}

	public static List<String> getDelField() {
		return delFieldList;
	}

}
