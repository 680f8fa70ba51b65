// Stand-in for the platform's dynamic entity type: a name plus its properties, those the entities' metadata lists and those learned when first set (the real platform is not here).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        if (pk == null) {
            pk = learn("id", null);
        }
        return pk;
    }

    public String getDBRouteKey() {
        return "default";
    }

    public IDataEntityProperty findProperty(String propName) {
        return properties.get(propName);
    }

    /**
     * Registers a property the first time a value is set: an entry for a row collection, a reference for an
     * object, else a plain field (a plain field seen first as null is upgraded by a later entry/reference).
     */
    public synchronized IDataEntityProperty learn(String propName, Object value) {
        IDataEntityProperty old = properties.get(propName);
        DynamicProperty prop = null;
        if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)
                && !(value instanceof LocaleDynamicObjectCollection)) {
            prop = new EntryProp(propName, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (value instanceof DynamicObject) {
            prop = new BasedataProp(propName, ((DynamicObject) value).getDynamicObjectType().getName());
        }
        if (old != null && (prop == null || !(old instanceof FieldProp))) {
            return old;
        }
        if (prop == null) {
            prop = new FieldProp(propName);
        }
        prop.setParent(this);
        if (old != null) {
            properties.set(properties.indexOf(old), prop);
        } else {
            properties.add(prop);
        }
        return prop;
    }

    @Override
    public String toString() {
        return name;
    }
}
