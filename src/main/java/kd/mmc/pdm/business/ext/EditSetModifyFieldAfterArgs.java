/*
 * Wraps one map from string keys to string-to-integer maps for afterEditSetModifyField, storing
 * and returning it as given, without copying.
 */
package kd.mmc.pdm.business.ext;

import java.util.HashMap;
import java.util.Map;

public class EditSetModifyFieldAfterArgs {

    private HashMap<String, Map<String, Integer>> modifyFieldMap;

    public EditSetModifyFieldAfterArgs(HashMap<String, Map<String, Integer>> modifyFieldMap) {
        this.modifyFieldMap = modifyFieldMap;
    }

    public HashMap<String, Map<String, Integer>> getModifyFieldMap() {
        return modifyFieldMap;
    }
}
