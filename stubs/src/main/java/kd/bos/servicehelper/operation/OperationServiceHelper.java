// Stand-in for the platform's operation pipeline: the operation plug-ins bound to the entity and the
// operation (metadata) get onPreparePropertys, onAddValidators (records with errors drop out), beginOperationTransaction,
// then the built-in effect (save, submit, audit, unaudit, delete; other keys only run the plug-ins),
// then afterExecuteOperationTransaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.Metadata;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = DataStore.find(entityName, id);
            if (record != null) {
                records.add(record);
            }
        }
        return executeOperate(operationKey, entityName, records.toArray(new DynamicObject[0]), option);
    }

    /**
     * Unlike the platform, no beforeExecuteOperationTransaction or endOperationTransaction event
     * is raised here, and nothing runs inside a database transaction, so an exception from a
     * plug-in leaves any records already saved or deleted in the store.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String[] line : Metadata.find("operation", entityName)) {
            if (Arrays.asList(line).subList(3, line.length).contains(operationKey)) {
                plugins.add(Metadata.<AbstractOperationServicePlugIn>newPlugin(line[2]));
            }
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validatorArgs);
        }
        List<DynamicObject> passed = new ArrayList<>();
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extended);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrors().entrySet()) {
                failed.add(e.getKey());
                result.getAllErrorOrValidateInfo().addAll(e.getValue());
            }
        }
        for (ExtendedDataEntity data : extended) {
            if (!failed.contains(data)) {
                passed.add(data.getDataEntity());
            }
        }
        DynamicObject[] records = passed.toArray(new DynamicObject[0]);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, records));
        }
        for (DynamicObject record : records) {
            effect(operationKey, record);
            result.getSuccessPkIds().add(record.getPkValue());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, records));
        }
        return result;
    }

    private static void effect(String operationKey, DynamicObject record) {
        String statusField = record.getValues().containsKey("billstatus") ? "billstatus" : "status";
        switch (operationKey) {
            case "delete":
                DataStore.remove(record.getEntityName(), record.getPkValue());
                return;
            case "submit":
                record.set(statusField, "B");
                break;
            case "audit":
                record.set(statusField, "C");
                long userId = RequestContext.get().getCurrUserId();
                DynamicObject auditor = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
                record.set("auditor", auditor);
                break;
            case "unaudit":
                record.set(statusField, "A");
                break;
            case "save":
                break;
            default:
                return;
        }
        DataStore.save(record);
    }
}
