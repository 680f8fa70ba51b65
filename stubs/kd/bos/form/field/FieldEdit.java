// Stand-in for the platform's field edit control (the real platform is not here).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field control: the property it edits and whether it must be filled. */
public class FieldEdit {

    private IDataEntityProperty property;
    private boolean mustInput;

    public FieldEdit(String key, IDataEntityProperty property) {
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
