/*
 * Resolves dotted field paths against cached entity metadata and turns them into readable
 * captions, and passes filter-formula work to EcoFilterFormulaBusiness. getFieldName loads the
 * main entity type and has findPropertys walk the path into an ordered key-to-property map. It
 * then joins each property's display name, or the raw key when there is none, with dots. A leading
 * header caption is added when the first segment sits directly on the main entity.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.util.StringUtils;

public class EcoFilterHelper {

	/**
	 * A null or empty entity or field number returns null rather than an empty caption.
	 */
	public static String getFieldName(String entityName, String fieldNumber) {
		if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(fieldNumber)) {
			return null;
		}
		List<String> captions = new ArrayList<>();
		MainEntityType mainType = getMainEntityType(entityName);
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fieldNumber);
		// Only the first resolved segment decides the header prefix. Its parent type is checked,
		// or the item type for an entry property.
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
		if (firstProp != null) {
			IDataEntityType parentType = null;
			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			if (parentType instanceof MainEntityType) {
				captions.add(ResManager.loadKDString("单据头", "EcoFilterHelper_01", "mmc-pdm-business"));
			}
		}
		// The LinkedHashMap from findPropertys keeps path order, so the captions line up with the
		// segments. For example, "entryentity.material.number" gives three captions.
		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
			// 未找到展示实体编码
			if (item.getValue() == null) {
				captions.add(item.getKey());
				continue;
			}
			IDataEntityProperty property = item.getValue();
			if (property instanceof DynamicProperty) {
				LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
				captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
			} else {
				captions.add(item.getKey());
			}
		}
		return kd.bos.dataentity.utils.StringUtils.join(captions.toArray(), ".");
	}

	/**
	 * Returns the segments resolved so far, keyed by segment, in path order. A segment that cannot
	 * be resolved is stored with a null value so callers can fall back to the key text. At most
	 * three levels below the first key are followed: an entry, then up to two chained basedata
	 * hops.
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		// The entity's own name or "billhead" means the whole bill, represented by the primary
		// key.
		if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}
		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\.");
		List<String> unknowKeys = new ArrayList<>(16);
		String key1 = null;
		String key2;
		int index = 0;
		boolean flag = false;
		// Picks the first segment that differs from the entity's extend name as the starting key,
		// remembering its index. Every segment is still recorded in unknowKeys.
		for (int i = 0; i < keys.length; i++) {
			unknowKeys.add(keys[i]);
			if (flag || keys[i].equals(mainType.getExtendName())) {
				continue;
			}
			key1 = keys[i];
			index = i;
			flag = true;
		}
		int nextKeyIndex = 0 + index + 1;
		if (keys.length == 1) {
			prop = mainType.findProperty(key1);
			if (prop != null) {
				props.put(key1, prop);
			} else {
				props.put(key1, null);
			}
			unknowKeys.clear();
		} else if (keys.length > 1) {
			prop = mainType.findProperty(key1);
			if (prop == null) {
				// When the first key is unknown, the whole path is stored as one unresolved entry
				// instead of per segment.
				props.put(fullPropName, null);
				unknowKeys.clear();
			} else {
				props.put(key1, prop); ;
				unknowKeys.remove(0);
				key2 = nextKeyIndex < keys.length ? keys[nextKeyIndex] : null;
				// 处理包含明细的情况
				if (prop instanceof EntryProp && key2 != null) {
					prop = mainType.findProperty(key2);
					if (prop == null) {
						prop = mainType.findProperty(key1 + "." + key2);
					}
					nextKeyIndex++;
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}
				}
				// A basedata field lets the next segment address a property of the referenced
				// entity, with its primary key matched by name first. For "material.number",
				// "number" is resolved on the material entity type.
				if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {
					key2 = keys[nextKeyIndex];
					nextKeyIndex++;
					BasedataProp bdProp1 = (BasedataProp) prop;
					MainEntityType baseEntityType1 = (MainEntityType) bdProp1.getComplexType();
					if (baseEntityType1.getPrimaryKey().getName().equals(key2)) {
						prop = baseEntityType1.getPrimaryKey();
					} else {
						prop = baseEntityType1.findProperty(key2);
					}
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}

					// A second basedata hop follows the same pattern once more, for paths like
					// "material.group.number".
					if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {
						String key3 = keys[nextKeyIndex];
						nextKeyIndex++;
						BasedataProp bdProp2 = (BasedataProp) prop;
						MainEntityType baseEntityType2 = (MainEntityType) bdProp2.getComplexType();
						if (baseEntityType2.getPrimaryKey().getName().equals(key3)) {
							prop = baseEntityType2.getPrimaryKey();
						} else {
							prop = baseEntityType2.findProperty(key3);
						}
						if (prop != null) {
							props.put(key3, prop);
							unknowKeys.remove(0);
						}
					}
				}
			}
		}
		if (unknowKeys.size() > 0) {
		}
		return props;
	}

	/**
	 * Only looks in the main type's flat field map, so dotted paths are not resolved here.
	 */
	public static IDataEntityProperty getFieldDataEntityProperty(String entityName, String fieldNumber) {
		MainEntityType mainType = getMainEntityType(entityName);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		return allFields.get(fieldNumber);
	}

	public static MainEntityType getMainEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}

	/**
	 * 校验过滤过滤条件公式
	 *
	 * @param formula
	 *            过滤公式
	 */
	public static boolean validFormula(String formula) throws RunFormulaException {
		return EcoFilterFormulaBusiness.getInstance().validFormula(formula);
	}

	/**
	 * 根据过滤对象构建公式文本
	 */
	public static String buildFromulaStr(DynamicObject filterObj, boolean isReturnFields) {
		return EcoFilterFormulaBusiness.getInstance().buildFromulaStr(filterObj, isReturnFields);
	}
}
