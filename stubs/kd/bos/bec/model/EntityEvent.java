// Stand-in for the platform's entity operation event (entity, operation, primary keys of the bills) (the real platform is not here).
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(String entityNumber, String operation, List<String> businesskeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys == null ? new ArrayList<>() : new ArrayList<>(businesskeys);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    /** The primary keys of the bills the operation ran on, as strings. */
    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
