// Stand-in for the platform's before-item-click event of a toolbar.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {

    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
