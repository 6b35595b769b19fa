/*
 * Checks that entering a core bill entry sequence on a claim bill row copies material, project and
 * contract from the matching receivable entry, and only when the row's core bill type is a
 * receivable. setUp stores two receivables, AR0 and AR1, with two entries each. claim() opens a
 * claim bill, adds two rows and points the second one at AR1 entry 2. The tests then read that row
 * back.
 */
package shkd.fi.cas.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class CasClaimBillPluginTest {

    private DynamicObject material, project, contract;

    @Before
    public void setUp() {
        // Clearing first means every lookup in a test can only reach the records put in this
        // setUp.
        DataStore.clear();
        // M0 marks the wrong matches. Only AR1's second entry carries M1, so a lookup on bill
        // number alone (AR1 entry 1) or on sequence alone (AR0 entry 2) would return M0 and fail
        // the material assertion.
        DynamicObject other = DataStore.put("bd_material", "number", "M0");
        material = DataStore.put("bd_material", "number", "M1");
        project = DataStore.put("bd_project", "number", "P1");
        contract = DataStore.put("shkd_contractinfo", "number", "HT1");
        // 另一单据同行号、同单据第 1 行都是干扰项
        receivable("AR0", other, other);
        receivable("AR1", other, material);
    }

    // 应收单分录按单据号 + 行号匹配，带出物料、项目、合同
    @Test
    public void entrySeqFillsRowFromReceivableEntry() {
        DynamicObject row = claim("ar_finarbill");
        assertEquals(material.getPkValue(), row.getDynamicObject("e_material").getPkValue());
        assertEquals(project.getPkValue(), row.getDynamicObject("e_project").getPkValue());
        assertEquals(contract.getPkValue(), row.getDynamicObject("shkd_contractinfo").getPkValue());
    }

    // 其他核心单据类型不带出
    @Test
    public void otherBillTypeLeavesRowAlone() {
        // AR1 exists with the same number, so these nulls show that the bill type alone blocks the
        // lookup.
        DynamicObject row = claim("ap_finapbill");
        assertNull(row.get("e_material"));
        assertNull(row.get("e_project"));
        assertNull(row.get("shkd_contractinfo"));
    }

    /**
     * The first entry gets only a material. The second gets a material plus the shared project and
     * contract. The source field is "project", while the claim row expects it in "e_project".
     */
    private void receivable(String billno, DynamicObject first, DynamicObject second) {
        DynamicObject bill = new DynamicObject("ar_finarbill");
        bill.set("billno", billno);
        bill.getDynamicObjectCollection("entry").addNew().set("e_material", first);
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_material", second);
        row.set("project", project);
        row.set("shkd_contractinfo", contract);
        DataStore.save(bill);
    }

    // 认领单第 2 行指向 AR1，用户录入核心单据行号 2
    private DynamicObject claim(String billType) {
        FormView view = FormView.open("cas_claimbill");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().createNewEntryRow("entryentity");
        // Index 1 is the second claim row, so the row index and the entry sequence differ by
        // design.
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(1);
        row.set("e_corebilltype", billType);
        row.set("e_corebillno", "AR1");
        // Bill type and number must already be on the row before this call. Only the sequence goes
        // through the model's setValue, with value 2 at row index 1, and the test expects the
        // fields to be filled after this single call.
        view.getModel().setValue("e_corebillentryseq", 2, 1);
        return row;
    }
}
