// Stand-in for the platform's in-memory data set (the real platform is not here).
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows in memory with a RowMeta. Reading (hasNext/next, or a for loop) moves one cursor, so rows
 * read are gone, as on the platform; copy() gives a fresh set of the rows not yet read. The
 * operations that make a new data set (filter, union, orderBy, groupBy, ...) work on the rows not
 * yet read and leave this one as it is.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    boolean isEmpty();

    DataSet copy();

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    DataSet filter(String expression);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet addNullField(String... fields);

    DataSet select(String[] fields);

    CachedDataSet cache(CacheHint hint);

    void print(boolean all);

    @Override
    void close();
}
