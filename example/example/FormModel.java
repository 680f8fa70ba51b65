package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Plays a form's data model for the jobs and tests: the form's data is a DynamicObject whose entry (entryName)
 * holds the grid rows. A field of that entry in the form entity's metadata is an entry field: without a row
 * index it is set on the entry's current (focused) row; any other field is a header field. A value set outside
 * beginInit/endInit that changes the field fires the form's change event, recorded in getChanges().
 */
public class FormModel implements IDataModel {

    /**
     * The model's own data. Values are set on it directly.
     */
    private final DynamicObject data;
    private final String entryName;
    private final List<String> changes = new ArrayList<>();
    /**
     * Starts at 0, so an entry field set without a row goes to the first row until setCurrentRow
     * is called.
     */
    private int currentRow;
    private boolean init;

    public FormModel(DynamicObject data, String entryName) {
        this.data = data;
        this.entryName = entryName;
    }

    public DynamicObject getData() {
        return data;
    }

    public String getEntryName() {
        return entryName;
    }

    /** Whether the model is between beginInit and endInit (values set now fire no change event). */
    public boolean isInit() {
        return init;
    }

    /** The focused row of the entry, as the form sets it when a row is clicked or edited. */
    public void setCurrentRow(int row) {
        currentRow = row;
    }

    /** The change events fired, as "field[row]=value" (row -1: a header field; a reference by its id). */
    public List<String> getChanges() {
        return changes;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = getEntryRowEntity(entryName, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        // An entry field is decided by the entry's type metadata, not by the value. A field set
        // without a row goes to the focused row.
        if (isEntryField(name)) {
            setValue(name, value, currentRow);
            return;
        }
        Object old = data.get(name);
        data.set(name, value);
        changed(name, -1, old, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = getEntryRowEntity(entryName, rowIndex);
        // A row index outside the entry does nothing: no value is set and no change is recorded.
        if (row == null) {
            return;
        }
        Object old = row.get(name);
        row.set(name, value);
        changed(name, rowIndex, old, value);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int rowIndex) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        // Any negative index, or one at or past the row count, gives null instead of throwing.
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    private boolean isEntryField(String name) {
        return data.getDynamicObjectCollection(entryName).getDynamicObjectType().findProperty(name) != null;
    }

    private void changed(String name, int row, Object old, Object value) {
        // References are compared by primary key, so setting the same record through another
        // object fires nothing. Nothing is recorded between beginInit and endInit.
        if (!init && !Objects.equals(idOf(old), idOf(value))) {
            // A reference is recorded by its id, e.g. "material[2]=501".
            changes.add(name + "[" + row + "]=" + idOf(value));
        }
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
