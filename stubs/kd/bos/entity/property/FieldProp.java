// Stand-in for the platform's plain field property (the real platform is not here).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp(String name) {
        super(name);
    }
}
