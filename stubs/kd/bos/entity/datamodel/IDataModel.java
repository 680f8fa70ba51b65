// Stand-in for the platform's form data model interface (the real platform is not here).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    void beginInit();

    void endInit();

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);
}
