/*
 * Drives the project-level report form like the contract report form, with project filtering
 * added. It defaults the organisation and period, forwards sourceMenu into the query, and attaches
 * F7 listeners to both the project and contract pickers. The shkd_hidecontract checkbox enables
 * the contract picker, or clears and disables it. A click on a linked cell opens the contract
 * card, the project card or a bill list that CustomRepFormCommonHelper filters by project id and,
 * when the row carries a contract number, also by contract id.
 */
package shkd.fi.em.plugin.report;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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

import org.apache.commons.lang3.StringUtils;

import shkd.fi.em.listener.BeforeContractF7Listener;
import shkd.fi.em.listener.BeforeProjectF7Listener;

public class ProjectReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 获取界面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // sourceMenu is copied into the query's custom parameters, because the report's data
        // plugin only sees the ReportQueryParam.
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
        // From the employee-service entry the organisation filter is hidden; otherwise it defaults
        // to a one-element array with the current user's main organisation.
        if (customParam != null) {
            Control control = this.getView().getControl("shkd_orgs");
            this.getView().setVisible(false, control.getKey());
        } else {
            //默认初始化当前用户组织
            long currentUserId = UserServiceHelper.getCurrentUserId();
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
            this.getModel().setValue("shkd_orgs", new Long[]{userMainOrgId});
        }
        // The period is filled only when startdate is null; then both start and stop dates are set
        // from DateUtils applied to today, overwriting any stop date.
        if(this.getModel().getValue("startdate") == null){
            Date newDate = new Date();
            this.getModel().setValue("startdate",DateUtils.getMinMonthDate(newDate));
            this.getModel().setValue("stopdate", DateUtils.getMaxMonthDate(newDate));
        }
    }



    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("sourceMenu");
        String entityName = this.getModel().getDataEntityType().getName();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // isPermission is true exactly when sourceMenu was passed, and both F7 listeners get the
        // same view, entity name, user and flag.
        boolean isPermission = false;
        if(customParam != null){
            isPermission = true;
        }
        //设置主数据过滤
        BasedataEdit projectEdit = this.getControl("shkd_projects");
        projectEdit.addBeforeF7SelectListener(new BeforeProjectF7Listener(this.getView(),entityName,currentUserId,isPermission));
        BasedataEdit contractsEdit = this.getControl("shkd_contracts");
        contractsEdit.addBeforeF7SelectListener(new BeforeContractF7Listener(this.getView(),entityName,currentUserId,isPermission));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList billList = this.getControl("reportlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String  fieldKey = e.getProperty().getName();
        // Reacts only to the shkd_hidecontract checkbox: checked enables the contract picker,
        // while unchecked first clears its value and then disables it, so a contract picked
        // earlier cannot stay in the filter.
        if("shkd_hidecontract".equals(fieldKey)){
            Boolean hideContract = (Boolean) this.getModel().getValue("shkd_hidecontract");
            Control control = this.getView().getControl("shkd_contracts");
            if(hideContract){
                this.getView().setEnable(true, control.getKey());
            }else {
                this.getModel().setValue("shkd_contracts",null);
                this.getView().setEnable(false, control.getKey());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
    }

    /**
     * 超链接点击
     * @param hyperLinkClickEvent  拼接单据对应的查询条件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.registerListener(hyperLinkClickEvent);
        // Columns not in initializationFieldMap are ignored.
        Map<String, String> fieldMap = CustomRepFormCommonHelper.initializationFieldMap();
        String fieldName = hyperLinkClickEvent.getFieldName();
        //先判断链接名称是否需要跳转
        if (!fieldMap.containsKey(fieldName)) {
            return;
        }else {
            String entityName = fieldMap.get(fieldName);
            ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject  object = reportModel.getRowData(hyperLinkClickEvent.getRowIndex());
            long conId = object.getLong("shkd_conid");
            // Both ids are read up front: shkd_projectid feeds the project card and the list
            // filter, shkd_conid the contract filter.
            long projectId = object.getLong("shkd_projectid");
            //主键id
            long keyId;
            //此变量影响单据列表过滤字段
            boolean hideContract ;
            // The row's contract number decides the mode: with a number, keyId is the contract id
            // and hideContract is true, which makes the helper add the contract filter next to the
            // project filter; without one, keyId is the project id and only the project filter is
            // used.
            if(StringUtils.isNotEmpty(object.getString("shkd_contractnum"))){
                keyId = object.getLong("shkd_conid");
                hideContract = true;
            } else {
                keyId = object.getLong("shkd_projectid");
                hideContract = false;
            }
            // A row whose chosen id is 0 leads nowhere, so the click is dropped before any form
            // opens.
            if(keyId == 0L ){
                return ;
            }
            if("shkd_contractinfo".equals(entityName)) {
                // The contract card opens in view mode on keyId, in a new main tab.
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(entityName);
                parameter.setPkId(keyId);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setHasRight(false);
                this.getView().showForm(parameter);
                return;
            }
            if("bd_project".equals(entityName)) {
                // The project is base data, so it opens through BaseShowParameter on projectId in
                // view mode.
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId(entityName);
                parameter.setPkId(projectId);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                return;
            }
            //查看权限
            long currentUserId = UserServiceHelper.getCurrentUserId();
            //是否是超级管理员
            boolean superUser = PermissionServiceHelper.isSuperUser(currentUserId);
            //组装条件过滤
            Map<String , Object> paramMap = new HashMap<>();
            paramMap.put("conId",conId);
            paramMap.put("projectId",projectId);
            paramMap.put("entityName",entityName);
            paramMap.put("fieldName",fieldName);
            paramMap.put("currentUserId",currentUserId);
            // Example: clicking shkd_paidamount on a row with contract 5 and project 9 maps to
            // shkd_paybillrepbj and yields a payment list filtered by entry.project.id = 9 and
            // entry.shkd_contractinfo.id = 5.
            paramMap.put("hideContract",hideContract);
            // 获取界面参数
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // isContractRep false selects the project branch in the helper, which reads projectId
            // and hideContract from this map.
            ListShowParameter listShowParameter = CustomRepFormCommonHelper.buildListShowParameter(formShowParameter,paramMap,false);
            //如果是超级管理员
            if (superUser) {
                this.getView().showForm(listShowParameter);
            } else {
                //非超级管理员逻辑：
                Map<String, String> appIdMap = CustomRepFormCommonHelper.initializationBillAppId();
                //表单权限
                boolean permission = PermissionServiceHelper.hasViewPermission(currentUserId,appIdMap.get(entityName),entityName);
                if(permission){
                    this.getView().showForm(listShowParameter);
                }else{
                    this.getView().showMessage("暂无查看权限，请联系管理员！");;
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
