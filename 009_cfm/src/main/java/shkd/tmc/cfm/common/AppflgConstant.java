/*
 * Holds the fixed strings this module uses, chiefly the entity numbers of the contract item form
 * and the loan contract bill.
 */
package shkd.tmc.cfm.common;

public class AppflgConstant {

    //应用标识
    public static final String KEY_APP_NAME = "cloudflg-appflg";
    //合同事项单
    public static final String ENTRY_SHKD_CONTRACTINFO = "shkd_contractinfo";
    //贷款合同
    public static final String ENTRY_CFM_LOANCONTRACT = "cfm_loancontractbill";


}
