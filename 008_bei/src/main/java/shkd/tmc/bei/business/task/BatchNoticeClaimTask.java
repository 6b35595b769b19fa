/*
 * Scheduled job that collects the IDs of bei_transdetail_cas rows still waiting for a claim notice
 * and runs the batchnoticeclaim operation on the bei_intelrec entity with those IDs as primary
 * keys. The query decides which rows are candidates, and execute only decides whether the
 * operation runs and logs its overall outcome.
 */
package shkd.tmc.bei.business.task;

import com.alibaba.nacos.common.utils.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 收款入账，代码调用批量认领操作（定时任务）
 *
 */
public class BatchNoticeClaimTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BatchNoticeClaimTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("BatchNoticeClaimTask调试计划执行bei_transdetail_cas中batchnoticeclaim操作代码");
        List<Long> ids = queryTransDetData();
        // Returning early on an empty list means the operation is never invoked with no primary
        // keys.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        //执行代码操作
        OperationResult res = OperationServiceHelper.executeOperate("batchnoticeclaim", "bei_intelrec", ids.toArray(), OperateOption.create());
        // The outcome is only logged, and a failed result neither stops nor fails the job.
        logger.info("调度计划执行结果：{}", res.isSuccess());
    }

    /**
     * 查询收款入账中心数据
     *
     * @return 待认领的收款入账ID集合
     */
    private List<Long> queryTransDetData() {
        List<QFilter> filters = new ArrayList<>();
        //匹配规则为空
        filters.add(new QFilter("rulename", "=", ""));
        //收款入账通知单号为空
        filters.add(new QFilter("claimnoticebillno", "=", ""));
        //记账状态为0=未记账
        filters.add(new QFilter("receredtype", "=", "0"));
        //入账金额大于0
        filters.add(new QFilter("creditamount", ">", BigDecimal.ZERO));
        // Only the id column is selected because the caller needs nothing else, and a row has to
        // meet all four filters to be returned.
        DataSet transDetails = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail_cas", "id", filters.toArray(new QFilter[]{}), "");
        int num = 0;
        List<Long> ids = new ArrayList<>();
        while (transDetails.hasNext()) {
            Row next = transDetails.next();
            ids.add(next.getLong("id"));
            num++;
        }
        // Closing releases the DataSet, and by this point num equals ids.size().
        transDetails.close();
        logger.info("定时任务，先查询数据，查询到{}条数据，再调用收款认领中心-批量认领按钮", num);
        return ids;
    }
}
