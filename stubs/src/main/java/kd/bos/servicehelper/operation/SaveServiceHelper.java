// Stand-in for the platform's direct save: records go to the in-memory store, new ones get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject record : dataEntities) {
            DataStore.save(record);
        }
    }
}
