// Stand-in for the platform's ORM query helper over the in-memory store (the real platform is not here).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemQuery;
import kd.bos.orm.impl.MemQuery.Column;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<Column> cols = MemQuery.parseSelect(selectFields);
        List<MemQuery.Row> rows = MemQuery.rows(entityName, cols, filters, orderBys, top);
        return MemQuery.toObjects(entityName, cols, rows);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection coll = query(entityName, selectFields, filters, null, 1);
        return coll.isEmpty() ? null : coll.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemQuery.rows(entityName, new ArrayList<>(), filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemStore.find(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The query's rows as a DataSet; each column's type comes from its values (mixed numbers widen). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<Column> cols = MemQuery.parseSelect(selectFields);
        List<MemQuery.Row> rows = MemQuery.rows(entityName, cols, filters, orderBys, top);
        List<Object[]> data = new ArrayList<>();
        for (MemQuery.Row r : rows) {
            Object[] values = new Object[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                values[i] = r.read(cols.get(i).path);
            }
            data.add(values);
        }
        // Each field's DataType is worked out from the values that were read, through
        // MemQuery.columnClass. A platform query takes column types from the entity's field
        // metadata, so there they do not depend on which rows came back.
        Field[] fields = new Field[cols.size()];
        Class<?>[] kinds = new Class<?>[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            List<Object> column = new ArrayList<>();
            for (Object[] values : data) {
                column.add(values[i]);
            }
            kinds[i] = MemQuery.columnClass(column);
            fields[i] = new Field(cols.get(i).name, dataType(kinds[i]));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] values : data) {
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(values[i], kinds[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static DataType dataType(Class<?> kind) {
        if (kind == String.class) {
            return DataType.StringType;
        }
        if (kind == Long.class) {
            return DataType.LongType;
        }
        if (kind == Integer.class) {
            return DataType.IntegerType;
        }
        if (kind == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (kind == Boolean.class) {
            return DataType.BooleanType;
        }
        if (kind == java.sql.Timestamp.class) {
            return DataType.TimestampType;
        }
        if (kind == Date.class) {
            return DataType.DateType;
        }
        return DataType.ObjectType;
    }

    private static Object convert(Object v, Class<?> kind) {
        if (v == null) {
            return null;
        }
        if (kind == Long.class) {
            return Values.toLong(v);
        }
        if (kind == BigDecimal.class) {
            return Values.toBigDecimal(v);
        }
        return v;
    }
}
