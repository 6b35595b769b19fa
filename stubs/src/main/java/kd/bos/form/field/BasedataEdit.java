// Stand-in for the platform's basedata field: its entity (metadata) and before-F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends Control {

    private final String entity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String entity) {
        super(key);
        this.entity = entity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Host side: the user opens the F7: the listeners run, then the entity's records matching all their filters are listed. */
    public DynamicObject[] showF7() {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this);
        for (BeforeF7SelectListener l : listeners) {
            l.beforeF7Select(e);
        }
        return BusinessDataServiceHelper.load(entity, "", e.getCustomQFilters().toArray(new QFilter[0]));
    }
}
