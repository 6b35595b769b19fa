/*
 * Fills a freshly cleared DataStore with one fixed set of records: two organisations, two users, a
 * group tree T1 with leaves A1 and B1, projects, contract ledger records and bills on them. It
 * also provides static helpers that turn report rows, columns, opened list filters and F7 results
 * into strings and sets the tests can compare. The constructor has to create me before any
 * project, because project() stamps each project with that user.
 */
package shkd.fi.em.plugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;

/**
 * 两张台账报表测试共用的数据：组织、用户、分组树 T(A,B)、项目、合同台账、各类单据
 */
class LedgerData {
    DynamicObject org1, org2, me, other, t, p1, p2, c1, c2, c3;

    LedgerData() {
        // Clearing first means each new instance, and so each test's setUp, sees only the records
        // created below.
        DataStore.clear();
        org1 = DataStore.put("bos_org", "name", "一公司");
        org2 = DataStore.put("bos_org", "name", "二公司");
        me = DataStore.put("bos_user", "name", "张三", "mainorg", org1);
        other = DataStore.put("bos_user", "name", "李四", "mainorg", org1);
        // Makes me the current user; this must come after me is stored, because its key is needed
        // here.
        RequestContext.get().setCurrUserId(id(me));
        // T1 is the level-1 non-leaf root, and A1 and B1 are level-2 leaves whose long numbers
        // carry the T1 prefix. P3 sits under B1 but belongs to org2.
        t = group("T1", "T1", 1, false, null);
        p1 = project("P1", group("A1", "T1.A1", 2, true, t), org1);
        DynamicObject b = group("B1", "T1.B1", 2, true, t);
        p2 = project("P2", b, org1);
        project("P3", b, org2);
        // C1 to C3 are enabled ("1") with status C. C4 differs from C1 only by enable "0", and C5
        // only by status "A". C3 is an org2 contract on the org1 project P1.
        c1 = contract("C1", org1, me, "1", "C", p1);
        c2 = contract("C2", org1, other, "1", "C", p2);
        c3 = contract("C3", org2, me, "1", "C", p1);
        contract("C4", org1, me, "0", "C", p1);
        contract("C5", org1, me, "1", "A", p1);
        Date now = new Date();
        // For P1, sales of 100 on C1 and 9 on C3 give the 109 the report tests expect for A1. The
        // receipt of 30 gives A1's received amount even though its status is B.
        bill("SO100", "sm_salorder", "billentry", org1, now, me, "C", p1, c1, "amountandtax", 100);
        bill("SO9", "sm_salorder", "billentry", org1, now, me, "C", p1, c3, "amountandtax", 9);
        bill("REC30", "cas_recbill", "entry", org1, now, me, "B", p1, c1, "e_actamt", 30);
        bill("AR50", "ar_finarbill", "entry", org1, now, other, "C", p1, c1, "e_amount", 50, "e_recamount", 55);
        bill("PAY20", "cas_paybill", "entry", org1, now, me, "C", p1, c1, "e_actamt", 20);
        // 不计：未审核、他组织、期间外
        bill("SO1000", "sm_salorder", "billentry", org1, now, me, "A", p1, c1, "amountandtax", 1000);
        bill("SO2000", "sm_salorder", "billentry", org2, now, other, "C", p1, c1, "amountandtax", 2000);
        bill("SO4000", "sm_salorder", "billentry", org1, new Date(0L), me, "C", p1, c1, "amountandtax", 4000);
        // SO7 is the only bill on P2 and C2, and it yields the 7 expected for B1 and P2.
        bill("SO7", "sm_salorder", "billentry", org1, now, other, "C", p2, c2, "amountandtax", 7);
    }

    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    private DynamicObject group(String number, String longNumber, int level, boolean leaf, DynamicObject parent) {
        return DataStore.put("bd_projectkind", "number", number, "name", number, "longnumber", longNumber, "level", level,
                "isleaf", leaf, "parent", parent, "enable", "1", "status", "C");
    }

    /**
     * Reads the instance field me as creator, so it must not run before me is assigned.
     */
    DynamicObject project(String number, DynamicObject group, DynamicObject org) {
        return DataStore.put("bd_project", "number", number, "name", number, "group", group, "createorg", org,
                "creator", me, "enable", "1", "status", "C");
    }

    private DynamicObject contract(String number, DynamicObject org, DynamicObject creator, String enable, String status, DynamicObject project) {
        return DataStore.put("shkd_contractinfo", "number", number, "name", number, "shkd_contype", "sale",
                "shkd_frameworkcontract", false, "shkd_contractamount", new BigDecimal("10000"), "enable", enable,
                "status", status, "createorg", org, "creator", creator, "shkd_project", project);
    }

    /**
     * Saves a new bill with exactly one row in the named entry collection. amounts holds
     * name/value pairs: ("e_amount", 50, "e_recamount", 55) sets e_amount to 50 and e_recamount to
     * 55. Each value goes through toString into BigDecimal, so ints work. An odd-length list
     * throws ArrayIndexOutOfBoundsException.
     */
    void bill(String billNo, String entity, String entry, DynamicObject org, Date date, DynamicObject creator,
                      String status, DynamicObject project, DynamicObject contract, Object... amounts) {
        DynamicObject bill = new DynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("org", org);
        bill.set("bizdate", date);
        bill.set("creator", creator);
        bill.set("billstatus", status);
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        row.set("project", project);
        row.set("shkd_contractinfo", contract);
        for (int i = 0; i < amounts.length; i += 2) {
            row.set((String) amounts[i], new BigDecimal(amounts[i + 1].toString()));
        }
        DataStore.save(bill);
    }

    /** 每行所列字段值以空格连接 */
    static List<String> lines(ReportList list, String... fields) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            StringBuilder b = new StringBuilder();
            for (String f : fields) {
                Object v = row.get(f);
                // BigDecimals print without trailing zeros or exponent, so 109.00 becomes "109".
                // Other values go through String.valueOf, so null prints "null".
                b.append(b.length() > 0 ? " " : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            lines.add(b.toString());
        }
        return lines;
    }

    /** 最后打开的单据列表按其过滤条件列出的单据编号 */
    static Set<String> listed(FormView view, String entity) {
        List<FormShowParameter> shown = view.getShownForms();
        // The last shown form must exist and be a ListShowParameter. Otherwise this throws
        // IndexOutOfBoundsException or ClassCastException.
        QFilter[] filters = ((ListShowParameter) shown.get(shown.size() - 1)).getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        Set<String> listed = new HashSet<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            // A bill's number is kept only when it passes every one of the list's filters.
            if (QFilter.testAll(filters, bill)) {
                listed.add(bill.getString("billno"));
            }
        }
        return listed;
    }

    static int indexOf(ReportList list, String field, String value) {
        // Gives the index of the first row whose rendered field equals value, or -1 if none does.
        return lines(list, field).indexOf(value);
    }

    /** 该列存在且未隐藏 */
    static boolean shown(ReportList list, String key) {
        // Every column is cast to ReportColumn. Returns false when no column has the key or every
        // matching column is hidden.
        for (AbstractReportColumn c : list.getColumns()) {
            if (key.equals(((ReportColumn) c).getFieldKey()) && !((ReportColumn) c).isHide()) {
                return true;
            }
        }
        return false;
    }

    static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Collects the number of each F7 record, so duplicates and order are ignored.
     */
    static Set<String> numbers(DynamicObject[] records) {
        Set<String> numbers = new HashSet<>();
        for (DynamicObject r : records) {
            numbers.add(r.getString("number"));
        }
        return numbers;
    }
}
