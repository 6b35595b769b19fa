/*
 * Holds the application key and the entity keys of the contract ledger and of the purchase and
 * sales contracts as shared string constants.
 */
package shkd.scmc.conm.common;

public class AppflgConstant {

    /**  应用标识 */
    public static final String KEY_APP_NAME = "scmc-conm";

    // *** 自定义基础资料相关的常量 ***//
    /**  合同中心：合同台账 */
    public static final String ENTRY_SHKD_CONTRACTINFO = "shkd_contractinfo";

    /**  合同管理：采购合同 */
    public static final String ENTRY_CONM_PURCONTRACT = "conm_purcontract";

	/**  合同管理：销售合同 */
    public static final String ENTRY_CONM_SALCONTRACT="conm_salcontract";

}
