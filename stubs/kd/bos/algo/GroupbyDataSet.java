// Stand-in for the platform's grouping step of a data set (the real platform is not here).
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
