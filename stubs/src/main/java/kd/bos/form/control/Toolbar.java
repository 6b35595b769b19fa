// Stand-in for the platform's toolbar: its item-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** Host side: the user clicks an item: beforeItemClick on each listener, then itemClick unless cancelled. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(e);
        }
        if (!e.isCancel()) {
            for (ItemClickListener l : listeners) {
                l.itemClick(new ItemClickEvent(this, itemKey));
            }
        }
    }
}
