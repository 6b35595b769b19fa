/*
 * Narrows the report's contract F7. It first applies every condition of the project F7, then keeps
 * only contracts whose shkd_project is among the projects chosen in shkd_projects.
 */
package shkd.fi.em.listener;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 报表过滤合同F7：在项目F7的条件上，再按所选项目过滤合同台账
 */
public class BeforeContractF7Listener extends BeforeProjectF7Listener {

    public BeforeContractF7Listener(IFormView view, String entityName, long currentUserId, boolean isPermission) {
        super(view, entityName, currentUserId, isPermission);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The parent filters come first, so the contract entity must also have enable, status,
        // createorg and creator fields.
        super.beforeF7Select(beforeF7SelectEvent);
        //所选项目
        Object projectIds = view.getModel().getValue("shkd_projects");
        // With no projects chosen, no project filter is added and contracts are not narrowed by
        // project.
        if (ObjectUtils.isNotEmpty(projectIds)) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("shkd_project", "in", projectIds));
        }
    }
}
