/*
 * Builds the report's data. initialize registers, for each bill type, one or more sources: an
 * entry name, an optional extra filter, and pairs of amount alias and entry field. It also
 * collects every amount alias in order. queryBillData queries each source of a type with the
 * shared contract and project columns plus its own amounts, pads the other amounts with 0 and
 * unions the result onto the running data set. All state is static and shared, so initialize and
 * both setters must run before any query.
 */
package shkd.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 台账报表取数：按单据类型查询合同、项目维度的金额，各单据列一致以便合并汇总
 */
public class CustomRepListCommonHelper {

    /** 合同列：别名 -> 分录上合同台账的字段 */
    private static final String[][] CONTRACT_FIELDS = {
            {"shkd_conid", "shkd_contractinfo.id"},
            {"shkd_contractnum", "shkd_contractinfo.number"},
            {"shkd_contractname", "shkd_contractinfo.name"},
            {"shkd_contracttype", "shkd_contractinfo.shkd_contype"},
            {"shkd_frameworkcontract", "shkd_contractinfo.shkd_frameworkcontract"},
            {"shkd_amountsum", "shkd_contractinfo.shkd_contractamount"}};

    /** 项目列：别名 -> 分录上项目及项目分组的字段 */
    private static final String[][] PROJECT_FIELDS = {
            {"shkd_projectcode", "project.number"},
            {"shkd_projectid", "project.id"},
            {"shkd_projectname", "project.name"},
            {"shkd_progrouppid", "project.group.id"},
            {"shkd_progroupparentid", "project.group.parent.id"},
            {"shkd_progroupnumber", "project.group.number"},
            {"shkd_progroupname", "project.group.name"},
            {"shkd_progrouplongnum", "project.group.longnumber"}};

    //是否合同维度报表
    private static boolean contractRep;
    //项目报表是否按合同汇总
    private static boolean hideContract;
    //单据类型 -> 取数来源（分录、条件、金额字段）
    private static Map<String, List<Object[]>> billSources;
    /**
     * Every amount alias from every source, 13 in all, in registration order. It becomes the
     * trailing columns of every data set.
     */
    private static List<String> amountFields;

    public static void setContractRep(boolean isContractRep) {
        contractRep = isContractRep;
    }

    public static void setHideContract(boolean isHideContract) {
        hideContract = isHideContract;
    }

    /**
     * 初始化单据类型及金额字段，条件与报表联查的单据列表一致
     */
    public static void initialize() {
        // Both structures are rebuilt from scratch, so calling initialize again does not add the
        // aliases twice.
        billSources = new LinkedHashMap<>();
        amountFields = new ArrayList<>();
        addSource("sm_salorder", "billentry", audited(), "shkd_saleamount", "amountandtax");
        addSource("im_purinbill", "billentry", audited(), "shkd_purinamount", "amountandtax");
        addSource("im_saloutbill", "billentry", audited(), "shkd_saleoutamount", "amountandtax");
        addSource("pm_purorderbill", "billentry", audited(), "shkd_purbillamount", "amountandtax");
        // cas_recbill has two sources. The first counts all receipts as received amount. The
        // second, below, takes only business type 101 with status D into the advance columns. The
        // same entry can appear in both queries, each row filling only its own columns.
        addSource("cas_recbill", "entry", null, "shkd_receivedamount", "e_actamt");
        //预收款和未核销预收款,业务类型为预收
        addSource("cas_recbill", "entry", new QFilter("receivingtype.biztype", "=", "101").and(new QFilter("billstatus", "=", "D")),
                "shkd_advamount", "e_actamt", "shkd_unverifiadvamount", "e_unsettledamt");
        addSource("cas_paybill", "entry", null, "shkd_paidamount", "e_actamt");
        //预付款和未核销预付款,业务类型为预付
        addSource("cas_paybill", "entry", new QFilter("paymenttype.biztype", "=", "202"),
                "shkd_advpayamount", "e_actamt", "shkd_unverifipayamount", "e_unsettledamt");
        addSource("ar_finarbill", "entry", null, "shkd_recamount", "e_amount", "shkd_receivabletotal", "e_recamount");
        addSource("ap_finapbill", "detailentry", null, "shkd_payableamount", "e_pricetaxtotal");
    }

    private static QFilter audited() {
        return new QFilter("billstatus", "=", "C");
    }

    /**
     * amounts must alternate alias and field. Only the even positions are aliases:
     * {"shkd_recamount","e_amount","shkd_receivabletotal","e_recamount"} adds shkd_recamount and
     * shkd_receivabletotal.
     */
    private static void addSource(String billType, String entry, QFilter condition, String... amounts) {
        billSources.computeIfAbsent(billType, k -> new ArrayList<>()).add(new Object[]{entry, condition, amounts});
        for (int i = 0; i < amounts.length; i += 2) {
            amountFields.add(amounts[i]);
        }
    }

    public static List<String> getBillTypes() {
        // A copy of the keys, so callers cannot change the registered types through it.
        return new ArrayList<>(billSources.keySet());
    }

    public static List<String> getAmountFields() {
        return amountFields;
    }

    /**
     * 读取报表过滤条件：组织、日期、项目、合同
     */
    public static Map<String, Object> buildFilter(FilterInfo filterInfo) {
        // Values are stored as read and may be null or empty. buildQFilters skips them then. The
        // "creator" key is not set here and only filters when a caller adds it to the map.
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("orgIds", filterInfo.getValue("shkd_orgs"));
        filterMap.put("startdate", filterInfo.getDate("startdate"));
        filterMap.put("stopdate", filterInfo.getDate("stopdate"));
        filterMap.put("projectIds", filterInfo.getValue("shkd_projects"));
        filterMap.put("contractIds", filterInfo.getValue("shkd_contracts"));
        return filterMap;
    }

    /**
     * 查询一种单据的数据，与已查询的数据合并
     */
    public static DataSet queryBillData(DataSet dataSet, Map<String, Object> filterMap, String algoKey, String billType) {
        // billType must have been registered by initialize; each registered source adds one query.
        for (Object[] source : billSources.get(billType)) {
            String entry = (String) source[0];
            String[] amounts = (String[]) source[2];
            // A fresh filter list per source, so adding this source's condition does not affect
            // the next source.
            List<QFilter> filters = buildQFilters(filterMap, entry);
            if (source[1] != null) {
                filters.add((QFilter) source[1]);
            }
            List<String> selects = new ArrayList<>();
            List<String> columns = new ArrayList<>();
            // Every data set starts with the same 14 columns (6 contract, 8 project), for example
            // "entry.shkd_contractinfo.id as shkd_conid".
            for (String[] field : concat(CONTRACT_FIELDS, PROJECT_FIELDS)) {
                selects.add(entry + "." + field[1] + " as " + field[0]);
                columns.add(field[0]);
            }
            for (int i = 0; i < amounts.length; i += 2) {
                // The field is read from the source's entry under the report alias, for example
                // "entry.e_actamt as shkd_receivedamount".
                selects.add(entry + "." + amounts[i + 1] + " as " + amounts[i]);
            }
            DataSet billData = QueryServiceHelper.queryDataSet(algoKey, billType, String.join(",", selects),
                    filters.toArray(new QFilter[0]), "");
            //其他单据的金额列补0
            List<String> own = Arrays.asList(amounts);
            // Each alias this source does not fill becomes a constant 0 column. For ap_finapbill,
            // 12 of the 13 amount columns are 0.
            for (String field : amountFields) {
                if (!own.contains(field)) {
                    billData = billData.addField("0", field);
                }
            }
            columns.addAll(amountFields);
            // The select fixes the column order (shared columns, then amountFields in registration
            // order) so union lines up with the earlier sets.
            billData = billData.select(columns.toArray(new String[0]));
            // The first source starts the result, and later ones are unioned onto it.
            dataSet = dataSet == null ? billData : dataSet.union(billData);
        }
        return dataSet;
    }

    private static String[][] concat(String[][] first, String[][] second) {
        // copyOf pads the array with nulls up to the combined length, and arraycopy then fills the
        // tail with the second array.
        String[][] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static List<QFilter> buildQFilters(Map<String, Object> filterMap, String entry) {
        List<QFilter> filters = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(filterMap.get("orgIds"))) {
            filters.add(new QFilter("org.id", "in", filterMap.get("orgIds")));
        }
        if (filterMap.get("startdate") != null) {
            // Both date bounds are inclusive and apply to the header bizdate.
            filters.add(new QFilter("bizdate", ">=", filterMap.get("startdate")));
        }
        if (filterMap.get("stopdate") != null) {
            filters.add(new QFilter("bizdate", "<=", filterMap.get("stopdate")));
        }
        if (ObjectUtils.isNotEmpty(filterMap.get("projectIds"))) {
            filters.add(new QFilter(entry + ".project.id", "in", filterMap.get("projectIds")));
        }
        //合同报表，或项目报表按合同汇总时，按所选合同过滤
        if ((contractRep || hideContract) && ObjectUtils.isNotEmpty(filterMap.get("contractIds"))) {
            filters.add(new QFilter(entry + ".shkd_contractinfo.id", "in", filterMap.get("contractIds")));
        }
        //员工服务云-创建人过滤
        if (filterMap.get("creator") != null) {
            filters.add(new QFilter("creator.id", "=", filterMap.get("creator")));
        }
        //合同报表只取有合同的分录，项目报表只取有项目的分录
        filters.add(new QFilter(entry + (contractRep ? ".shkd_contractinfo.id" : ".project.id"), ">", 0L));
        return filters;
    }
}
