// Stand-in for the platform's operation helper that reports failures in the result instead of throwing.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, Object[] ids, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operationKey, entityName, ids, option);
        } catch (RuntimeException e) {
            OperationResult result = new OperationResult();
            result.getAllErrorOrValidateInfo().add(String.valueOf(e.getMessage()));
            return result;
        }
    }
}
