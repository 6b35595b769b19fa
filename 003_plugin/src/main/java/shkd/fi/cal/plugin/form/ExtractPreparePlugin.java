/*
 * Fills the bill's entry grid with inventory write-down provisions computed from cost balance
 * records. On a new bill both period fields default to the accounting period that contains today.
 * Changing either period reruns query, which wipes and rebuilds the grid. query reads cal_bal rows
 * for the bill's organization within the period range and folds them into one entry row per
 * material number. For each material it looks up a first-sale year and an age bracket, and the
 * bracket's proportion, taken as a percentage, turns the summed cost balance into the provision
 * amount.
 */
package shkd.fi.cal.plugin.form;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Title: ExtractPreparePlugin
 * @Description: 跌价计提准备
 */
public class ExtractPreparePlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Only these cal_bal fields are loaded, and query reads nothing else from the balance rows, so
     * any new field it uses must be added here.
     */
    private static final String PROPERTIES = "material,storageorgunit,warehouse,actualcost_bal";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 当前日期所在会计期间，同时作为开始和结束期间
        DynamicObject startPeriod = BusinessDataServiceHelper.loadSingle("bd_period", new QFilter[]{
                new QFilter("begindate", "<=", new Date()),
                new QFilter("enddate", ">=", new Date())
        });
        // The same period object fills both ends, so the initial range covers exactly the current
        // period; if no period contains today, both stay null and query applies no date bounds.
        this.getModel().getDataEntity().set("shkd_startperiod", startPeriod);
        this.getModel().getDataEntity().set("shkd_endperiod", startPeriod);
        query();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the two period fields trigger a rebuild; other edits leave the grid as it is.
        if ("shkd_startperiod".equals(propertyName) || "shkd_endperiod".equals(propertyName)) {
            query();
        }
    }


    private void query() {
        // 计提开始会计期间
        DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("shkd_startperiod");
        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("shkd_endperiod");
        // Balances are matched by organization number, not id; each date bound is added only when
        // its period is set, so a cleared period widens the range on that side.
        QFilter filter = new QFilter("storageorgunit.number", "=", this.getModel().getDataEntity().get("org.number"));
        // 期初期间
        if (startPeriod != null) {
            filter.and(new QFilter("bizdate", ">=", startPeriod.getDate("begindate")));
        }
        if (endPeriod != null) {
            filter.and(new QFilter("bizdate", "<=", endPeriod.getDate("enddate")));
        }
        DynamicObject[] dataList = BusinessDataServiceHelper.load("cal_bal", PROPERTIES, new QFilter[]{filter});
        Map<String, Integer> rowMap = new HashMap<>();
        // The grid is emptied before rebuilding, so repeated calls replace rows instead of
        // appending duplicates, and any manual edits to the entries are lost.
        this.getModel().deleteEntryData("entryentity");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Caches the proportion per inventory age, so each distinct age costs one lookup that is
        // shared by every material of that age within this call.
        Map<Integer, BigDecimal> inventoryYearMap = new HashMap<>();
        for (DynamicObject dynamicObject : dataList) {
            DynamicObject materialObj = dynamicObject.getDynamicObject("material");
            String materialNumber = materialObj.getString("number");
            // The first balance row of a material creates its entry row and fixes its
            // organization, warehouse, years and proportion; later rows for the same material only
            // add to its amounts.
            if (!rowMap.containsKey(materialNumber)) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                rowMap.put(materialNumber, rowIndex);
                // 物料
                this.getModel().setValue("shkd_material", dynamicObject.getDynamicObject("material"), rowIndex);
                // 库存组织
                this.getModel().setValue("shkd_storageorgunit", dynamicObject.getDynamicObject("storageorgunit"), rowIndex);
                // 仓库
                this.getModel().setValue("shkd_warehouse", dynamicObject.getDynamicObject("warehouse"), rowIndex);
                // 首销年份
                DynamicObject firstSale = BusinessDataServiceHelper.loadSingle("shkd_first_sale", new QFilter[]{
                        new QFilter("shkd_materiel.number", "=", materialNumber).and(statusFilter).and(enableFilter)
                });
                if (firstSale == null) {
                    this.getView().showTipNotification(materialObj.getString("name") + "未维护首销年份");
                } else {
                    this.getModel().setValue("shkd_stayed_startyear", firstSale.getInt("shkd_sale_year"), rowIndex);
                    Calendar calendar = Calendar.getInstance();
                    // The provision year is the calendar year at the moment query runs, not the
                    // year of the selected periods.
                    int year = calendar.get(Calendar.YEAR);
                    // 计提年份
                    this.getModel().setValue("shkd_provision_year", year, rowIndex);
                    // For example, a material first sold four years before the current year gets
                    // age 4.
                    int inventoryYear = year - firstSale.getInt("shkd_sale_year");
                    // 库龄
                    this.getModel().setValue("shkd_stayed_year", inventoryYear, rowIndex);
                    if (!inventoryYearMap.containsKey(inventoryYear)) {
                        // Brackets are half-open: age 4 matches a bracket with begin 3 and end 5,
                        // but not one that ends at 4.
                        DynamicObject inventory = BusinessDataServiceHelper.loadSingle("shkd_inventory_stayed", new QFilter[]{
                                new QFilter("shkd_year_begin", "<=", inventoryYear),
                                new QFilter("shkd_year_end", ">", inventoryYear),
                                statusFilter,
                                enableFilter
                        });
                        if (inventory == null || inventory.get("shkd_proportion") == null) {
                            this.getView().showTipNotification("库龄" + inventoryYear + "年对应跌价比例未设置");
                            // A missing bracket or proportion is cached as zero, so the warning
                            // appears once per age and the provision for those materials becomes
                            // zero.
                            inventoryYearMap.put(inventoryYear, BigDecimal.ZERO);
                        } else {
                            inventoryYearMap.put(inventoryYear, inventory.getBigDecimal("shkd_proportion"));
                        }
                    }
                    this.getModel().setValue("shkd_proportion", inventoryYearMap.get(inventoryYear), rowIndex);
                    if (dynamicObject.get("actualcost_bal")==null){
                        dynamicObject.set("actualcost_bal",BigDecimal.ZERO);
                    }
                    // The proportion is a percentage: a balance of 1000 with proportion 20 gives
                    // 1000 × 20 × 0.01 = 200.
                    this.getModel().setValue("shkd_hasamount", dynamicObject.getBigDecimal("actualcost_bal").multiply(inventoryYearMap.get(inventoryYear)).multiply(
                            new BigDecimal("0.01")), rowIndex);
                }
                // 实际成本余额
                this.getModel().setValue("shkd_stayed_amount",
                        dynamicObject.getBigDecimal("actualcost_bal"), rowIndex);
            } else {
                // A row for a material already in the grid is merged: its balance is added to the
                // stored total and the provision is recomputed from that total and the row's
                // proportion, so 1000 plus 500 at 20 gives 300.
                Integer rowIndex = rowMap.get(materialNumber);
                DynamicObject row = this.getModel().getEntryEntity("entryentity").get(rowIndex);
                BigDecimal amount = row.getBigDecimal("shkd_stayed_amount").add(dynamicObject.getBigDecimal("actualcost_bal"));
                this.getModel().setValue("shkd_stayed_amount", amount, rowIndex);
                this.getModel().setValue("shkd_hasamount", amount.multiply(
                        row.getBigDecimal("shkd_proportion")).
                        multiply(new BigDecimal("0.01")), rowIndex);

            }
        }
        // Refreshes the grid once, after all rows are written.
        this.getView().updateView("entryentity");
    }
}
