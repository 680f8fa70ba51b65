// Stand-in for the platform's data set base class; here the in-memory data set itself (the real platform is not here).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.impl.Values;

/**
 * Rows in memory (Object[] per row, in the order of the RowMeta's fields) and a read cursor.
 */
public abstract class AbstractDataSet implements DataSet {

    protected final RowMeta rowMeta;
    protected List<Object[]> rows;
    protected int cursor;

    protected AbstractDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** A data set over these rows (the list is copied, the row arrays are shared: rows never change). */
    public static AbstractDataSet of(RowMeta rowMeta, Collection<Object[]> rows) {
        return new AbstractDataSet(rowMeta, new ArrayList<>(rows)) {
        };
    }

    /** The rows not yet read. */
    public List<Object[]> remainingRows() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return of(rowMeta.copy(), remainingRows());
    }

    /** This set's rows not yet read, then the other's; fields by position, named as here. */
    @Override
    public DataSet union(DataSet other) {
        Field[] fields = rowMeta.copy().getFields();
        List<Object[]> all = new ArrayList<>(remainingRows());
        Field[] otherFields = other.getRowMeta().getFields();
        if (otherFields.length != fields.length) {
            throw new IllegalArgumentException("union of data sets with different field counts: "
                    + rowMeta + " / " + other.getRowMeta());
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getDataType() == DataType.ObjectType) {
                fields[i].setDataType(otherFields[i].getDataType());
            }
        }
        all.addAll(((AbstractDataSet) other).remainingRows());
        return of(new RowMeta(fields), all);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<int[]> keys = new ArrayList<>(); // {index, 1 asc | -1 desc}
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int dir = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -1 : 1;
            keys.add(new int[] {rowMeta.getFieldIndex(parts[0]), dir});
        }
        List<Object[]> sorted = new ArrayList<>(remainingRows());
        sorted.sort((a, b) -> {
            for (int[] k : keys) {
                int c = Values.compare(a[k[0]], b[k[0]]);
                if (c != 0) {
                    return c * k[1];
                }
            }
            return 0;
        });
        return of(rowMeta.copy(), sorted);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(this, fields == null ? new String[0] : fields);
    }

    @Override
    public DataSet filter(String expression) {
        Expr.Node node = Expr.parse(expression, rowMeta);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            if (Boolean.TRUE.equals(Values.toBooleanOrNull(node.eval(r)))) {
                kept.add(r);
            }
        }
        return of(rowMeta.copy(), kept);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        Expr.Node[] nodes = new Expr.Node[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            nodes[i] = Expr.parse(expressions[i], rowMeta);
        }
        Field[] old = rowMeta.copy().getFields();
        Field[] fields = Arrays.copyOf(old, old.length + nodes.length);
        for (int i = 0; i < nodes.length; i++) {
            fields[old.length + i] = new Field(aliases[i], nodes[i].type());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            Object[] values = Arrays.copyOf(r, fields.length);
            for (int i = 0; i < nodes.length; i++) {
                values[old.length + i] = nodes[i].type().convert(nodes[i].eval(r));
            }
            out.add(values);
        }
        return of(new RowMeta(fields), out);
    }

    @Override
    public DataSet addNullField(String... names) {
        Field[] old = rowMeta.copy().getFields();
        Field[] fields = Arrays.copyOf(old, old.length + names.length);
        for (int i = 0; i < names.length; i++) {
            fields[old.length + i] = new Field(names[i], DataType.ObjectType);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            out.add(Arrays.copyOf(r, fields.length));
        }
        return of(new RowMeta(fields), out);
    }

    @Override
    public DataSet select(String[] items) {
        Expr.Node[] nodes = new Expr.Node[items.length];
        Field[] fields = new Field[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] alias = new String[1];
            nodes[i] = Expr.parseSelectItem(items[i], rowMeta, alias);
            fields[i] = new Field(alias[0], nodes[i].type());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            Object[] values = new Object[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                values[i] = nodes[i].eval(r);
            }
            out.add(values);
        }
        return of(new RowMeta(fields), out);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        long timeout = (hint == null ? new CacheHint() : hint).getTimeout();
        Cached cached = new Cached(rowMeta.copy(), new ArrayList<>(remainingRows()),
                System.currentTimeMillis() + timeout);
        Algo.putCache(cached);
        return cached;
    }

    @Override
    public void print(boolean all) {
        System.err.println(String.join("\t", rowMeta.getFieldNames()));
        List<Object[]> rest = remainingRows();
        int n = all ? rest.size() : Math.min(20, rest.size());
        for (int i = 0; i < n; i++) {
            System.err.println(Arrays.toString(rest.get(i)));
        }
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(rowMeta.getFieldNames()) + " rows=" + (rows.size() - cursor);
    }

    // ---- grouping keys: numbers by value ----

    static Object keyValue(Object v) {
        if (v instanceof Number) {
            return Values.toBigDecimalOrNull(v).stripTrailingZeros();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v;
    }

    static List<Object> key(Object[] r, int[] indexes) {
        List<Object> k = new ArrayList<>();
        for (int i : indexes) {
            k.add(keyValue(r[i]));
        }
        return k;
    }

    /** One row of the data set. */
    public static final class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    /** groupBy(fields).sum/max(field)...finish(): one row per distinct key, groups in first-seen order. */
    private static final class Grouping implements GroupbyDataSet {
        private final AbstractDataSet source;
        private final String[] groupFields;
        private final List<String[]> aggs = new ArrayList<>(); // {"sum" | "max", field}

        Grouping(AbstractDataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggs.add(new String[] {"sum", field.trim()});
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            aggs.add(new String[] {"max", field.trim()});
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta meta = source.rowMeta;
            int[] groupIdx = new int[groupFields.length];
            List<Field> fields = new ArrayList<>();
            for (int i = 0; i < groupFields.length; i++) {
                groupIdx[i] = meta.getFieldIndex(groupFields[i].trim());
                fields.add(meta.getField(groupIdx[i]).copy());
            }
            int[] aggIdx = new int[aggs.size()];
            for (int a = 0; a < aggs.size(); a++) {
                String[] agg = aggs.get(a);
                aggIdx[a] = meta.getFieldIndex(agg[1]);
                Field f = meta.getField(aggIdx[a]);
                DataType t = f.getDataType();
                if ("sum".equals(agg[0]) && t == DataType.IntegerType) {
                    t = DataType.LongType;
                } else if ("sum".equals(agg[0]) && !t.isNumber()) {
                    t = DataType.BigDecimalType;
                }
                fields.add(new Field(f.getName(), t));
            }
            Field[] outFields = fields.toArray(new Field[0]);
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : source.remainingRows()) {
                List<Object> k = key(r, groupIdx);
                Object[] acc = groups.get(k);
                if (acc == null) {
                    acc = new Object[outFields.length];
                    for (int i = 0; i < groupIdx.length; i++) {
                        acc[i] = r[groupIdx[i]];
                    }
                    groups.put(k, acc);
                }
                for (int a = 0; a < aggIdx.length; a++) {
                    int o = groupIdx.length + a;
                    Object v = r[aggIdx[a]];
                    if (v == null) {
                        continue; // nulls are left out; a group of nulls only stays null
                    }
                    DataType t = outFields[o].getDataType();
                    if ("sum".equals(aggs.get(a)[0])) {
                        BigDecimal prev = acc[o] == null ? BigDecimal.ZERO : Values.toBigDecimalOrNull(acc[o]);
                        acc[o] = t.convert(prev.add(Values.toBigDecimalOrNull(v)));
                    } else if (acc[o] == null || Values.compare(v, acc[o]) > 0) {
                        acc[o] = t.convert(v);
                    }
                }
            }
            return of(new RowMeta(outFields), groups.values());
        }
    }

    /** A data set kept under an id until its time runs out. */
    private static final class Cached implements CachedDataSet {
        private final String cacheId = UUID.randomUUID().toString();
        private final RowMeta meta;
        private final List<Object[]> rows;
        private final long expiresAt;

        Cached(RowMeta meta, List<Object[]> rows, long expiresAt) {
            this.meta = meta;
            this.rows = rows;
            this.expiresAt = expiresAt;
        }

        @Override
        public String getCacheId() {
            return cacheId;
        }

        @Override
        public boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }

        @Override
        public DataSet toDataSet() {
            return of(meta.copy(), rows);
        }
    }
}
