// Stand-in for the platform's data set column (the real platform is not here).
package kd.bos.algo;

public class Field {

    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.ObjectType : dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Field copy() {
        return new Field(name, dataType);
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
