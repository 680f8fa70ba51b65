// Stand-in for the platform's entry (child rows) property (the real platform is not here).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType == null ? new DynamicObjectType(name) : itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
