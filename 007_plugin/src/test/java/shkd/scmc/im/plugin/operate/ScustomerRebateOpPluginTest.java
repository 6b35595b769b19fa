package shkd.scmc.im.plugin.operate;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScustomerRebateOpPluginTest {

    private DynamicObject org, cus, old;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        org = DataStore.put("bos_org");
        cus = DataStore.put("bd_customer", "name", "客户甲");
        old = prop(org, "C", "2024-01-01", "2024-12-31");
    }

    // 与已有比例区间重叠(共用边界日亦算)：保存被拒
    @Test
    public void saveRefusedWhenPeriodOverlaps() throws Exception {
        String err = "[客户甲该使用区间已有计提比例]";
        assertEquals(err, save(org, "2024-06-01", "2025-05-31"));
        assertEquals(err, save(org, "2023-01-01", "2024-01-01"));
        assertEquals(err, save(org, "2024-12-31", "2025-12-31"));
        assertEquals(err, save(org, "2023-01-01", "2025-12-31"));
    }

    // 不重叠、他组织、已有比例为暂存：通过
    @Test
    public void otherPeriodOrgOrDraftPasses() throws Exception {
        assertEquals("[]", save(org, "2025-01-01", "2025-12-31"));
        assertEquals("[]", save(DataStore.put("bos_org"), "2024-06-01", "2024-06-30"));
        old.set("status", "A");
        DataStore.save(old);
        assertEquals("[]", save(org, "2024-06-01", "2024-06-30"));
    }

    // 暂存(A)，不干扰后续校验
    private String save(DynamicObject org, String begin, String end) throws Exception {
        DynamicObject[] p = {prop(org, "A", begin, end)};
        return OperationServiceHelper.executeOperate("save", "shkd_cus_proportion", p, OperateOption.create()).getAllErrorOrValidateInfo().toString();
    }

    private DynamicObject prop(DynamicObject org, String status, String begin, String end) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        return DataStore.put("shkd_cus_proportion", "shkd_cus", cus, "org", org, "status", status,
                "shkd_enable_time", f.parse(begin), "shkd_expire_time", f.parse(end));
    }
}
