/*
 * Checks the shkd_payment toolbar item on the payable bill. With exactly one selected entry that
 * has a project, it must open shkd_apply_pay as a modal child, passing the row index and project
 * number. Any other selection must only add a tip. click() selects grid rows and then presses the
 * item.
 */
package shkd.fi.ap.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class FinApBillPluginTest {

    private FormView view;

    // 应付单两行分录，第 2 行有项目 P1
    @Before
    public void setUp() {
        DataStore.clear();
        view = FormView.open("ap_finapbill");
        view.getModel().createNewEntryRow("entry");
        view.getModel().createNewEntryRow("entry");
        // Only row index 1 gets project P1. Row 0 stays empty for the refusal case.
        view.getModel().getEntryEntity("entry").get(1).set("project", DataStore.put("bd_project", "number", "P1"));
    }

    // 选中一行有项目的分录，模态打开 shkd_apply_pay，带行号和项目编码
    @Test
    public void paymentOpensPopupForSelectedRow() {
        click(1);
        FormShowParameter p = view.getChild().getFormShowParameter();
        assertEquals("shkd_apply_pay", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        // "row" carries the zero-based grid index, here 1, not a sequence number.
        assertEquals(1, p.getCustomParam("row"));
        assertEquals("P1", p.getCustomParam("no"));
        assertEquals(0, view.getTips().size());
    }

    // 未选、选两行、所选行无项目：提示且不打开
    @Test
    public void paymentRefusedWithoutOneRowWithProject() {
        // The three clicks run in a row on one view, so the tips build up in this order: nothing
        // selected, two rows selected, then row 0 with no project.
        click();
        click(0, 1);
        click(0);
        assertEquals(Arrays.asList("未选中分录", "请选择一行分录", "分录行项目为空"), view.getTips());
        assertNull(view.getChild());
    }

    private void click(int... rows) {
        view.<EntryGrid>getControl("entry").selectRows(rows);
        view.<Toolbar>getControl("advcontoolbarap2").clickItem("shkd_payment");
    }
}
