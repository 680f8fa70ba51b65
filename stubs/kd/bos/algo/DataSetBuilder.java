// Stand-in for the platform's data set builder (the real platform is not here).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /** Adds one row; values in field order, converted to the field types. */
    public DataSetBuilder append(Object[] values) {
        Field[] fields = rowMeta.getFields();
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Object v = values != null && i < values.length ? values[i] : null;
            row[i] = fields[i].getDataType().convert(v);
        }
        rows.add(row);
        return this;
    }

    /** Adds one row read from another data set: by field name where the row has it, else by position. */
    public DataSetBuilder append(Row row) {
        Field[] fields = rowMeta.getFields();
        RowMeta from = row.getRowMeta();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int j = from.getFieldIndex(fields[i].getName(), false);
            if (j < 0 && i < from.getFieldCount()) {
                j = i;
            }
            values[i] = j < 0 ? null : row.get(j);
        }
        return append(values);
    }

    public DataSet build() {
        return AbstractDataSet.of(rowMeta, rows);
    }
}
