/*
 * Holds fixed string keys for the fi-fa app and for the contract ledger and lease contract
 * entities.
 */
package shkd.fi.fa.common;

/**
 * 标记常量
 *
 */
public class AppflgConstant {
	
	//App:应用标记标识常量
	public static final String KEY_APP_NAME = "fi-fa";
	
	//实体:应用标记标识常量
	public static final String ENTRY_SHKD_CONTRACTINFO = "shkd_contractinfo";
	public static final String ENTRY_FA_LEASE_CONTRACT = "fa_lease_contract";
}
