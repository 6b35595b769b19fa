/*
 * Bill form plugin that refills the rebate amounts whenever the customer or the rebate date
 * changes. calculateRebate sums the settled amounts over the year up to the rebate date from
 * receivable or payable bills, chosen by the counterparty type. It then finds a proportion record
 * that is valid today. The proportion rate times that sum fills the receivable and actual amounts,
 * and the difference is reset to zero.
 */
package shkd.scmc.im.plugin.form;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class SalesRebateBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        e.getChangeSet();
        switch (property) {
            case "shkd_rebate_date":
            case "shkd_cus":
                calculateRebate();
                break;
            default:
                break;
        }
    }
    /**
     * Does nothing unless the rebate date, counterparty type and customer are all set, so it can
     * run safely after either field changes.
     */
    public void calculateRebate() {
        DynamicObject cus = this.getModel().getDataEntity().getDynamicObject("shkd_cus");
        Date rebate_date = this.getModel().getDataEntity().getDate("shkd_rebate_date");
        String cusType = this.getModel().getDataEntity().getString("shkd_cus_type");
        //查询该期间内和该往来单位的 已结算且应付
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (rebate_date!=null && cusType!=null && cus!=null){
            BigDecimal res = BigDecimal.ZERO;
            Calendar ca = Calendar.getInstance();
            ca.setTime(rebate_date);
            // The window runs from exactly one year before the rebate date up to the rebate date,
            // with both ends inclusive.
            ca.add(Calendar.YEAR, -1);
            Date beginTime = ca.getTime();
            QFilter[] qFilters = { new QFilter("bizdate", "<=", rebate_date),new QFilter("bizdate", ">=", beginTime),
                    new QFilter("asstact.id","=",cus.getLong("id")),new QFilter("org.id","=",org.getLong("id")) };
            // A type of bd_customer sums settlelocalamt from receivable bills, and bd_supplier
            // sums settleamountbase from payable bills. Any other type leaves the sum at zero.
            if ("bd_customer".equals(cusType)){
                DynamicObject[] bill = BusinessDataServiceHelper.load("ar_finarbill", "settlelocalamt", qFilters);
                for (DynamicObject d :bill){
                    res = d.getBigDecimal("settlelocalamt").add(res);
                }
            }else if ("bd_supplier".equals(cusType)){
                DynamicObject[] bill = BusinessDataServiceHelper.load("ap_finapbill", "settleamountbase", qFilters);
                for (DynamicObject d :bill){
                    res = d.getBigDecimal("settleamountbase").add(res);
                }
            }
            // A proportion qualifies only if its enable/expire range covers the current time (not
            // the rebate date), its status is C, and its org matches.
            QFilter[] proportionFilters = { new QFilter("shkd_cus.id", "=", cus.getLong(0)), new QFilter("shkd_expire_time",">=",new Date()),
                    new QFilter("shkd_enable_time","<=",new Date()),new QFilter("status","=","C"), new QFilter("org.id","=",org.getLong("id")) };
            DynamicObject proportion = BusinessDataServiceHelper.loadSingle("shkd_cus_proportion",proportionFilters );
            // When no proportion qualifies, every amount field keeps its previous value and only a
            // tip is shown.
            if (proportion == null){
                getView().showTipNotification(cus.getString("name") + "无可用计提比例");
                return;
            }
            BigDecimal rebate = proportion.getBigDecimal("shkd_rebate");
            this.getModel().setValue("shkd_payment_amount",res);
            // For example, settled amounts of 6000 and 4000 give a sum of 10000. With a rate of
            // 0.05, the receivable and actual amounts are both 500.
            BigDecimal receivable = res.multiply(rebate);
            this.getModel().setValue("shkd_rebate",rebate);
            this.getModel().setValue("shkd_receivable_amount",receivable);
            this.getModel().setValue("shkd_actually_amount",receivable);
            this.getModel().setValue("shkd_difference_amount",BigDecimal.ZERO);
        }
    }





}
