// Stand-in for the platform's form control: its key and click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host side: the user clicks it: beforeClick on each listener, then click unless cancelled. */
    public void click() {
        BeforeClickEvent e = new BeforeClickEvent(this);
        for (ClickListener l : clickListeners) {
            l.beforeClick(e);
        }
        if (!e.isCancel()) {
            for (ClickListener l : clickListeners) {
                l.click(new EventObject(this));
            }
        }
    }
}
