// Stand-in for the platform's data model of a form (implemented in kd.bos.mvc.form.FormView).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    Object getValue(String key);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String key);

    int createNewEntryRow(String key);

    void deleteEntryData(String key);

    MainEntityType getDataEntityType();
}
