/*
 * Builds the contract-level report data: it queries each related bill type through
 * CustomRepListCommonHelper, chaining the results into one DataSet, then groups by the contract
 * columns and sums every amount field the helper lists. The helper is switched to contract mode
 * and initialized before any filter or query is built. When the form passed sourceMenu, the filter
 * also restricts bills to those created by the current user.
 */
package shkd.fi.em.plugin.report;

import com.alibaba.nacos.common.utils.MapUtil;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ContractBillRptListPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(ContractBillRptListPlugin.class);

    //group by 字段
    private String[] groupByField = new String[]{"shkd_conid", "shkd_contractnum", "shkd_contractname", "shkd_contracttype", "shkd_frameworkcontract", "shkd_amountsum"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
        try {
            //合同维度统计标识
            CustomRepListCommonHelper.setContractRep(true);
            //初始化单据
            CustomRepListCommonHelper.initialize();
            //获取默认过滤和当前登录用户
            Map<String, Object> filterMap = CustomRepListCommonHelper.buildFilter(reportQueryParam.getFilter());
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            if (MapUtil.isNotEmpty(customParam) && customParam.containsKey("sourceMenu")) {
                logger.info("台账入口：员工服务云-报账平台");
                //员工服务云-创建人过滤
                filterMap.put("creator", UserServiceHelper.getCurrentUserId());
            }
            DataSet dataSet = null;
            //查询所有关联单据数据
            for (String billType : CustomRepListCommonHelper.getBillTypes()) {
                dataSet = CustomRepListCommonHelper.queryBillData(dataSet, filterMap, this.getClass().getName(), billType);
            }
            //group by 合计处理
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupByField);
            for (String field : CustomRepListCommonHelper.getAmountFields()) {
                groupbyDataSet.sum(field);
            }
            return groupbyDataSet.finish();
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }


}
