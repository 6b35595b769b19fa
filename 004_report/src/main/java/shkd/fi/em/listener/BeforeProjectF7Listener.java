/*
 * Adds query conditions to a report's project F7 just before it opens: enabled and audited, the
 * organisations currently chosen in shkd_orgs, and the creator when isPermission is set. The view
 * model is read on each selection, so the filter follows the latest report settings.
 */
package shkd.fi.em.listener;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * 报表过滤项目F7：已审核、可用，按所选组织和当前用户（员工服务云入口）过滤
 */
public class BeforeProjectF7Listener implements BeforeF7SelectListener {

    /**
     * Protected so the contract subclass can read its own filter field from the same view.
     */
    protected final IFormView view;
    private final long currentUserId;
    private final boolean isPermission;

    public BeforeProjectF7Listener(IFormView view, String entityName, long currentUserId, boolean isPermission) {
        this.view = view;
        this.currentUserId = currentUserId;
        this.isPermission = isPermission;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // "1" keeps enabled records and "C" keeps audited ones, matching the class description.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("enable", "=", "1"));
        beforeF7SelectEvent.addCustomQFilter(new QFilter("status", "=", "C"));
        //所选组织
        Object orgIds = view.getModel().getValue("shkd_orgs");
        // A null or empty organisation selection adds no organisation filter, so all organisations
        // stay eligible.
        if (ObjectUtils.isNotEmpty(orgIds)) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("createorg", "in", orgIds));
        }
        //员工服务云-创建人过滤
        if (isPermission) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("creator", "=", currentUserId));
        }
    }
}
