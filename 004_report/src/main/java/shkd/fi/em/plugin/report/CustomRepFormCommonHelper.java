/*
 * Shared drill-down logic for the contract and project report forms. initializationFieldMap says
 * which report columns are links and which form each opens, and initializationBillAppId gives the
 * app id used for the view-permission check of each list form. buildListShowParameter turns the
 * clicked row's ids into a filtered list opened in a new main tab. Each call builds fresh maps and
 * objects, so nothing is shared between calls.
 */
package shkd.fi.em.plugin.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class CustomRepFormCommonHelper {


    /**
     * 初始化链接名称 单据对应表
     */
    public static Map<String, String> initializationFieldMap() {
        // Keys are report column keys, values are target form ids. Several columns share one form
        // (three receipt columns go to shkd_recbillrepbj, three payment columns to
        // shkd_paybillrepbj), and buildListShowParameter then uses the column key to add narrower
        // filters.
        Map<String, String> fieldMap = new HashMap<>();
        // shkd_contractinfo is opened as a card by both form plugins, and bd_project by the
        // project form, before buildListShowParameter is reached.
        fieldMap.put("shkd_contractnum", "shkd_contractinfo");
        fieldMap.put("shkd_projectcode", "bd_project");
        fieldMap.put("shkd_saleamount", "shkd_salorderrepbj");
        fieldMap.put("shkd_purinamount", "shkd_purinbillrepbj");
        fieldMap.put("shkd_saleoutamount", "shkd_saloutbillrepbj");
        fieldMap.put("shkd_advamount", "shkd_recbillrepbj");
        fieldMap.put("shkd_unverifiadvamount", "shkd_recbillrepbj");
        fieldMap.put("shkd_receivedamount", "shkd_recbillrepbj");
        fieldMap.put("shkd_purbillamount", "shkd_purorderbillrepbj");
        fieldMap.put("shkd_advpayamount", "shkd_paybillrepbj");
        fieldMap.put("shkd_unverifipayamount", "shkd_paybillrepbj");
        fieldMap.put("shkd_paidamount", "shkd_paybillrepbj");
        fieldMap.put("shkd_recamount", "shkd_finarbillrepbj");
        fieldMap.put("shkd_receivabletotal", "shkd_finarbillrepbj");
        fieldMap.put("shkd_payableamount", "shkd_finapbillrepbj");
        return fieldMap;
    }


    /**
     * 初始化单据对应的应用ID
     */
    public static Map<String, String> initializationBillAppId() {
        // App ids used for the view-permission check of each target list; the contract and project
        // forms have no entry because the platform checks their cards itself.
        Map<String, String> appIdMap = new HashMap<>();
        appIdMap.put("shkd_salorderrepbj", "sm");
        appIdMap.put("shkd_purinbillrepbj", "im");
        appIdMap.put("shkd_saloutbillrepbj", "im");
        appIdMap.put("shkd_recbillrepbj", "sm");
        appIdMap.put("shkd_purorderbillrepbj", "pm");
        appIdMap.put("shkd_paybillrepbj", "cas");
        appIdMap.put("shkd_finarbillrepbj", "ar");
        appIdMap.put("shkd_finapbillrepbj", "ap");
        return appIdMap;
    }

    /**
     * 构建清单查询参数
     *
     * @param formShowParameter
     * @param paramMap
     * @param isContractRep
     */
    public static ListShowParameter buildListShowParameter(FormShowParameter formShowParameter, Map<String, Object> paramMap,boolean isContractRep) {
        // Requires entityName in paramMap, plus conId for the contract report or projectId and
        // hideContract for the project report; fieldName is read only for payment and receipt
        // forms, and currentUserId only when sourceMenu is set.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId((String) paramMap.get("entityName"));
        // Reuses the caller's target key so the list opens in the same container as the report
        // form, as a new main tab.
        listShowParameter.getOpenStyle().setTargetKey(formShowParameter.getOpenStyle().getTargetKey());
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //过滤条件
        ListFilterParameter filterParameter = new ListFilterParameter();
        listShowParameter.setListFilterParameter(filterParameter);
        // The switch picks the entry path to the contract and project fields per form: billentry
        // for the order and stock forms, entry for payment, receipt and receivable, detailentry
        // for payable. Any other form id, such as bd_project, gets no filter here.
        switch ((String) paramMap.get("entityName")){
            case "shkd_purinbillrepbj":
            case "shkd_saloutbillrepbj":
            case "shkd_purorderbillrepbj":
            case "shkd_salorderrepbj":
                // 单据状态为已审核
                filterParameter.getQFilters().add(new QFilter("billstatus", "=", "C"));
                if(isContractRep){
                    filterParameter.getQFilters().add(new QFilter("billentry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                }else {
                    filterParameter.getQFilters().add(new QFilter("billentry.project.id", "=", paramMap.get("projectId")));
                    // The cast unboxes, so hideContract must be present when isContractRep is
                    // false. From the project report, a row with contract 5 and project 9 gives
                    // billentry.project.id = 9 and billentry.shkd_contractinfo.id = 5; a row
                    // without a contract number gives only the project filter.
                    if((Boolean) paramMap.get("hideContract")){
                        filterParameter.getQFilters().add(new QFilter("billentry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                    }
                }
                break;
            case "shkd_paybillrepbj":
                // Only the prepayment and unverified-prepayment columns add the business-type
                // filter; the paid-amount column lists the payment bills matching the contract or
                // project alone.
                if ("shkd_advpayamount".equals(paramMap.get("fieldName")) || "shkd_unverifipayamount".equals(paramMap.get("fieldName"))) {
                    //预付款和未核销预付款,业务类型为预付
                    filterParameter.getQFilters().add(new QFilter("paymenttype.biztype", "=", "202"));
                }
                if(isContractRep){
                    filterParameter.getQFilters().add(new QFilter("entry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                }else {
                    filterParameter.getQFilters().add(new QFilter("entry.project.id", "=", paramMap.get("projectId")));
                    if((Boolean) paramMap.get("hideContract")){
                        filterParameter.getQFilters().add(new QFilter("entry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                    }
                }
                break;
            case "shkd_recbillrepbj":
                // For the two advance-receipt columns both the business-type and the status filter
                // are added; shkd_receivedamount gets neither.
                if ("shkd_advamount".equals(paramMap.get("fieldName")) || "shkd_unverifiadvamount".equals(paramMap.get("fieldName"))) {
                    //预收款和未核销预收款,业务类型为预收
                    filterParameter.getQFilters().add(new QFilter("receivingtype.biztype", "=", "101"));
                    filterParameter.getQFilters().add(new QFilter("billstatus", "=", "D"));
                }
                if(isContractRep){
                    filterParameter.getQFilters().add(new QFilter("entry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                }else {
                    filterParameter.getQFilters().add(new QFilter("entry.project.id", "=", paramMap.get("projectId")));
                    if((Boolean) paramMap.get("hideContract")){
                        filterParameter.getQFilters().add(new QFilter("entry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                    }
                }
                break;
            case "shkd_finarbillrepbj":
                if(isContractRep){
                    filterParameter.getQFilters().add(new QFilter("entry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                }else {
                    filterParameter.getQFilters().add(new QFilter("entry.project.id", "=", paramMap.get("projectId")));
                    if((Boolean) paramMap.get("hideContract")){
                        filterParameter.getQFilters().add(new QFilter("entry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                    }
                }
                break;
            case "shkd_finapbillrepbj":
                if(isContractRep){
                    filterParameter.getQFilters().add(new QFilter("detailentry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                }else {
                    filterParameter.getQFilters().add(new QFilter("detailentry.project.id", "=", paramMap.get("projectId")));
                    if((Boolean) paramMap.get("hideContract")){
                        filterParameter.getQFilters().add(new QFilter("detailentry.shkd_contractinfo.id", "=", paramMap.get("conId")));
                    }
                }
                break;
            default:
                break;
        }
        // Applied whatever the target form: from the employee-service entry the list is narrowed
        // to bills whose creator is the current user, matching the creator filter in
        // ContractBillRptListPlugin.
        Object customParam = formShowParameter.getCustomParam("sourceMenu");
        if (customParam != null) {
            //员工服务云-创建人过滤
            filterParameter.getQFilters().add(new QFilter("creator", "=", paramMap.get("currentUserId")));
        }
        return listShowParameter;
    }


}
