// Stand-in for the platform's field edit control (the real platform is not here).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field control: its key, the property it edits and whether it must be filled. */
public class FieldEdit {

    private String key;
    private IDataEntityProperty property;
    private boolean mustInput;

    public FieldEdit() {
    }

    public FieldEdit(String key, IDataEntityProperty property) {
        this.key = key;
        this.property = property;
    }

    public String getKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
