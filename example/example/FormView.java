/*
 * Records what form code asks of the view, in insertion-ordered maps and lists, so that a run can
 * be compared with a later one. Calls for the same key overwrite the earlier value in enabled,
 * visible and metadata, while updated and notifications keep every call. state() gathers
 * everything; mustInput is read from the controls at that moment, and the other entries are the
 * live collections, so later calls show through a map already returned.
 */
package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * Plays a form's view for the jobs and tests: records what the code asks of the controls (enabled, visible,
 * must-input of the field controls, control metadata, views updated, notifications). A key with a row is
 * written "key[row]".
 */
public class FormView implements IFormView {

    private final FormModel model;
    private final Map<String, FieldEdit> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();
    private final List<String> updated = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();

    public FormView(FormModel model) {
        this.model = model;
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public Object getFlexControl(String key, int rowIndex) {
        // Each key and row gets one FieldEdit, built on first request from the entry's property of
        // that name. Later requests return the same object, so a must-input flag set on it appears
        // in state().
        return controls.computeIfAbsent(key + "[" + rowIndex + "]", k -> new FieldEdit(key,
                model.getData().getDynamicObjectCollection(model.getEntryName()).getDynamicObjectType().findProperty(key)));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            // Header keys are stored bare, separately from row keys, so "qty" and "qty[0]" are
            // distinct entries.
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + rowIndex + "]", enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // Repeated updates of one cell are all kept in call order, for example "qty[0]" twice.
        updated.add(key + "[" + rowIndex + "]");
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        // The whole metadata map for the key is replaced, not merged with an earlier one.
        metadata.put(key, meta);
    }

    /** What the view shows now. */
    public Map<String, Object> state() {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Boolean> mustInput = new LinkedHashMap<>();
        controls.forEach((key, edit) -> mustInput.put(key, edit.isMustInput()));
        out.put("enabled", enabled);
        out.put("visible", visible);
        out.put("mustInput", mustInput);
        out.put("metadata", metadata);
        out.put("updated", updated);
        out.put("notifications", notifications);
        return out;
    }
}
