/*
 * Drives the contract-level report form: it fills default filters, passes the sourceMenu launch
 * parameter on to the query, hooks a listener onto the contract picker and turns clicks on report
 * cells into drill-downs. A non-null sourceMenu marks the employee-service entry. It hides the
 * organisation filter, is copied into each query's custom parameters so ContractBillRptListPlugin
 * adds a creator filter, and sets the flag handed to the contract F7 listener. Drill-downs use
 * CustomRepFormCommonHelper to map the clicked column to a target form and build the filtered
 * list, gated by a super-user or view-permission check.
 */
package shkd.fi.em.plugin.report;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import shkd.fi.em.listener.BeforeContractF7Listener;

public class ContractBillReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 获取界面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Copies sourceMenu from the form's launch parameters into the query's custom parameters,
        // because the list data plugin only sees the ReportQueryParam; without this it would not
        // add its creator filter.
        Object customParam = formShowParameter.getCustomParam("sourceMenu");
        if (customParam != null) {
            Map<String, Object> queryCustomParam = queryParam.getCustomParam();
            queryCustomParam.put("sourceMenu", customParam);
        }
    }


    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        //设置值

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("sourceMenu");
        // From the employee-service entry the organisation filter is hidden and left unset;
        // otherwise it defaults to a one-element array holding the current user's main
        // organisation.
        if (customParam != null) {
            Control control = this.getView().getControl("shkd_orgs");
            this.getView().setVisible(false, control.getKey());
        } else {
            //默认初始化当前用户组织
            long currentUserId = UserServiceHelper.getCurrentUserId();
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
            this.getModel().setValue("shkd_orgs", new Long[]{userMainOrgId});
        }
        // The period is filled only when no start date is set yet, so a value already present is
        // kept; both bounds come from DateUtils applied to today, and stopdate is overwritten only
        // together with startdate.
        if(EmptyUtils.isEmpty(this.getModel().getValue("startdate"))){
            Date newDate = new Date();
            this.getModel().setValue("startdate",DateUtils.getMinMonthDate(newDate));
            this.getModel().setValue("stopdate", DateUtils.getMaxMonthDate(newDate));
        }
    }
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
    }

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("sourceMenu");
        String entityName = this.getModel().getDataEntityType().getName();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // isPermission is simply whether sourceMenu was passed; the contract F7 listener receives
        // it together with the view, the report's entity name and the current user.
        boolean isPermission = false;
        if (customParam != null) {
            isPermission = true;
        }
        //设置主数据过滤合同
        BasedataEdit contractsEdit = this.getControl("shkd_contracts");
        contractsEdit.addBeforeF7SelectListener(new BeforeContractF7Listener(this.getView(), entityName, currentUserId, isPermission));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for hyperlink clicks on the report grid reportlistap, which is how
        // hyperLinkClick below gets called.
        ReportList billList = this.getControl("reportlistap");
        billList.addHyperClickListener(this);
    }


    /**
     * Turns a click on a linked report cell into a drill-down: the column key picks the target
     * form through initializationFieldMap, and the row's shkd_conid supplies the contract id used
     * as card key or list filter.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.registerListener(hyperLinkClickEvent);
        Map<String, String> fieldMap = CustomRepFormCommonHelper.initializationFieldMap();
        String fieldName = hyperLinkClickEvent.getFieldName();
        //先判断链接名称是否需要跳转
        if (!fieldMap.containsKey(fieldName)) {
            return;
        }
        String entityName = fieldMap.get(fieldName);
        ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The clicked row is read back from the report model by its index; shkd_conid is one of
        // the group-by columns, so it is present in each grouped row.
        DynamicObject object = reportModel.getRowData(hyperLinkClickEvent.getRowIndex());
        long shkdConid = object.getLong("shkd_conid");
        // The contract card opens directly; the platform checks the view right on the card.
        if ("shkd_contractinfo".equals(entityName)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityName);
            parameter.setPkId(shkdConid);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setHasRight(false);
            this.getView().showForm(parameter);
            return;
        }
        // 获取界面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //查看权限
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Super users skip the per-form view check below.
        boolean superUser = PermissionServiceHelper.isSuperUser(currentUserId);
        //组装条件过滤
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("conId", shkdConid);
        paramMap.put("entityName", entityName);
        paramMap.put("fieldName", fieldName);
        paramMap.put("currentUserId", currentUserId);
        // isContractRep true makes the helper filter the target list by contract id (conId) rather
        // than by project.
        ListShowParameter listShowParameter = CustomRepFormCommonHelper.buildListShowParameter(formShowParameter, paramMap,true);
        //如果是超级管理员
        if (superUser) {
            this.getView().showForm(listShowParameter);
        } else {
            //非超级管理员逻辑：
            Map<String, String> appIdMap = CustomRepFormCommonHelper.initializationBillAppId();
            //表单权限
            boolean permission = PermissionServiceHelper.hasViewPermission(currentUserId, appIdMap.get(entityName), entityName);
            if (permission) {
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showMessage("暂无查看权限，请联系管理员！");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
