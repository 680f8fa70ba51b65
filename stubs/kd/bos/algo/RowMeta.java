// Stand-in for the platform's data set column list (the real platform is not here).
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** Index of a field by name (case-insensitive); fails when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of a field by name (case-insensitive); -1 when there is none and failOnMissing is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        String key = name == null ? "" : name.trim();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(key)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("field not found: " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name, true)];
    }

    public Field getField(String name, boolean failOnMissing) {
        int i = getFieldIndex(name, failOnMissing);
        return i < 0 ? null : fields[i];
    }

    public RowMeta copy() {
        Field[] copy = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            copy[i] = fields[i].copy();
        }
        return new RowMeta(copy);
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
