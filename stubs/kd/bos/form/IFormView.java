// Stand-in for the platform's form view interface; the host (or a test) hands in an implementation (the real platform is not here).
package kd.bos.form;

import java.util.Map;

public interface IFormView {

    void showErrorNotification(String message);

    /** The control with that key in row rowIndex of a flex panel (e.g. a FieldEdit), or null. */
    Object getFlexControl(String key, int rowIndex);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
