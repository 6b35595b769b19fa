/*
 * Operation plugin that, when the batchnoticeclaim operation opens its transaction, finds
 * bei_transdetail_cas rows with no rule, no notice bill, unposted status and a positive credit
 * amount, and groups them by company. It then looks up approved business partners whose name
 * equals each row's oppunit text to find the users to notify for that company. For each company,
 * matched rows are cached, pushed with pushandsave, and only the rows the push reports as
 * successful are passed to RecClaimHelper for the claim notice. The records selected for the
 * operation are not read, and the candidate set comes from the plugin's own query.
 */
package shkd.tmc.bei.plugin.form;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.alibaba.nacos.common.utils.MapUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 收款入账
 */
public class IntelrecOpPlugin extends AbstractOperationServicePlugIn {
    // cas认领规则缓存
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    private static final Log logger = LogFactory.getLog(IntelrecOpPlugin.class);

    /**
     * 操作事务开始时按操作编码分发处理
     *
     * @param e 操作事务参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //拿到用户执行的操作编码
        String operateKey = e.getOperationKey();
        // Any other operation key gets only the base handling.
        if ("batchnoticeclaim".equals(operateKey)) {
            //批量通知认领
            batchNoticeClaim();
        }
    }

    /**
     * 批量认领
     */
    private void batchNoticeClaim() {
        // transDetMap groups the candidate rows by company. The next loop flattens it into three
        // structures: tranMap (company to ID set), the set of counterparty names used as the
        // partner query filter, and transAndOppMap (ID to counterparty name).
        Map<Long, List<PersonMappingInfo>> transDetMap = queryTransDetData();
        Map<Long, Set<Long>> tranMap = new HashMap<>();
        //放收款入账申请单ID与下供应商对应关系
        Map<Long, String> transAndOppMap = new HashMap<>();
        //放查询的下供应商名称
        Set<String> oppUnitNames = new HashSet<>();
        //根据过滤后的收款入账装配数据
        for (Long companyid : transDetMap.keySet()) {
            List<PersonMappingInfo> personMappingInfos = transDetMap.get(companyid);
            //封装公司与收款入账申请单ID集合 Map<公司ID，List集合ID>
            tranMap.put(companyid, personMappingInfos.stream().map(PersonMappingInfo::getTransDetailId).collect(Collectors.toSet()));
            oppUnitNames.addAll(personMappingInfos.stream().map(PersonMappingInfo::getOppunit).collect(Collectors.toSet()));
            // Without the merge function, toMap would throw on a repeated ID, and with it the last
            // name wins. Because putAll runs once per company, an ID seen under two companies
            // keeps the later name.
            transAndOppMap.putAll(personMappingInfos.stream().collect(Collectors.toMap(PersonMappingInfo::getTransDetailId, info -> info.getOppunit(), (v1, v2) -> v2)));
        }
        //查询商务伙伴，获取配置[人员映射关系]单据中的下供应商、通知签收人
        //格式为Map<String, Map<Long, PersonMappingInfo>>：<下供应商-[公司ID-人员映射信息]>, 商务伙伴单据状态为已审核
        Map<String, Map<Long, PersonMappingInfo>> bizPartnerMap = queryBizPartnerData(oppUnitNames);

        // An empty partner map means no row can be matched, so nothing is cached, pushed or
        // notified.
        if (MapUtil.isEmpty(bizPartnerMap)) {
            logger.info("未查询到配置【认领与人员映射关系】的商务伙伴，请配置！");
            return;
        }
        //根据公司ID遍历查看入账信息对象，构造认领对象
        // Key：收款入账对象ID
        // Value：认领相关规则信息【userids、usernames】
        for (Long companyid : transDetMap.keySet()) {
            //获取公司ID下的收款入账数据
            Set<Long> transDetIds = tranMap.get(companyid);
            // trdIds and ruleNotice are rebuilt for each company, so each company gets its own
            // pushandsave call and its own notice batch.
            Set<Long> trdIds = new HashSet<>();
            Map<String, String> ruleNotice = new HashMap<>();
            //遍历该公司的收款入账对象
            for (Long transDetailId : transDetIds) {
                //获取该收款入账对应的下供应商
                String oppUnitName = transAndOppMap.get(transDetailId);
                // data holds only userids and usernames, and its JSON is the value stored both in
                // ruleNotice and in the cache.
                Map<String, Object> data = new HashMap<>(16);
                //封装认领字段数据，如果下供应商或者公司ID未配置不会走此段代码
                if (bizPartnerMap.containsKey(oppUnitName)) {
                    //根据查询的下供应商获取下供应商对应的公司ID Map
                    Map<Long, PersonMappingInfo> mappingInfoMap = bizPartnerMap.get(oppUnitName);
                    //查看下供应商配置中是否包含当前对象对应的公司ID，若存在，则获取对应签收人名称与ID
                    if (mappingInfoMap.containsKey(companyid)) {
                        PersonMappingInfo personMappingInfo = mappingInfoMap.get(companyid);
                        //认领对象的userids字段信息
                        data.put("userids", personMappingInfo.getUserIds());
                        //认领对象的usernames字段信息
                        data.put("usernames", personMappingInfo.getUserNames());
                        //认领对象
                        String jsonString = SerializationUtils.toJsonString(data);
                        // Example: ID 101 under company 5 with oppunit X, where partner X has an
                        // entry for company 5, gives ruleNotice key "101" with that JSON. The same
                        // JSON is cached under the ID before pushandsave runs, so it is stored
                        // whether or not the push later succeeds.
                        ruleNotice.put(String.valueOf(transDetailId), jsonString);
                        //若存在签收人，则收集到trdIds，以供待下推的认领数据
                        trdIds.add(transDetailId);
                        //缓存，key为收款入账ID，value为认领信息
                        cache.put(String.valueOf(transDetailId), jsonString);
                        logger.info("公司【{}】下供应商为【{}】通知认领的人为：【{}】", companyid, oppUnitName, jsonString);
                    } else {
                        logger.info("公司【{}】下供应商为【{}】未匹配到通知认领的人", companyid, oppUnitName);
                        // continue is the last statement of the loop body, so skipping here only
                        // leaves the ID out of trdIds and ruleNotice.
                        continue;
                    }
                } else {
                    logger.info("公司【{}】下供应商为【{}】未匹配到通知认领的人", companyid, oppUnitName);
                    continue;
                }
            }
            //若收集trdIds不为空，即存在本次需要调用下推操作的数据，则进行下推，并构造单据参数调用通知认领接口
            if (CollectionUtils.isNotEmpty(trdIds)) {
                //执行下推保存操作
                OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas", trdIds.toArray(), OperateOption.create());
                // Errors are read back from the result, and nothing here catches an exception from
                // this call.
                logger.info("bei_transdetail_cas->pushandsave共执行数据【{}】,成功数据【{}】,失败信息：{}", trdIds, result.getSuccessPkIds(), result.getAllErrorOrValidateInfo());
                List<Object> successPkIdList = result.getSuccessPkIds();
                //收集下推保存成功的ID
                StringBuilder pkIdBuilder = new StringBuilder();
                Set<String> successPkIds = new HashSet<>();
                // The success IDs are turned into strings so they can be compared with
                // ruleNotice's String keys.
                for (Object obj : successPkIdList) {
                    String pkId = String.valueOf(obj);
                    pkIdBuilder.append(pkId).append(",");
                    successPkIds.add(pkId);
                }
                //没有成功下推保存的数据，不继续后续通知流程，即不调用通知接口
                ruleNotice.keySet().retainAll(successPkIds);
                //批量认领下推保存步骤成功操作处理的单据IDs，
                // 调用RecClaimHelper.sendClaimNoticeMessage触发发送后续通知信息
                if (!CollectionUtils.isEmpty(successPkIdList) && !MapUtil.isEmpty(ruleNotice)) {
                    // Both checks prevent a notice call with nothing to send when every push for
                    // this company failed.
                    noticeMessage(ruleNotice);
                }
            }
        }
    }


    /**
     * 查询待操作的收款入账申请单数据，需满足条件：1）匹配规则为空，2）通知单号为空，3）入账状态为未记账，4）入账金额大于0
     *
     * @return Map<公司ID, 收款入账人员映射信息集合>
     */
    private Map<Long, List<PersonMappingInfo>> queryTransDetData() {

        // These are the same four filters as the scheduled task's query. Company and oppunit are
        // also selected here so the rows can be grouped and matched.
        List<QFilter> filters = new ArrayList<>();
        //匹配规则为空
        filters.add(new QFilter("rulename", "=", ""));
        //收款入账通知单号为空
        filters.add(new QFilter("claimnoticebillno", "=", ""));
        //记账状态为0=未记账
        filters.add(new QFilter("receredtype", "=", "0"));
        //入账金额大于0
        filters.add(new QFilter("creditamount", ">", BigDecimal.ZERO));
        DataSet transDetails = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail_cas",
                "id,company.id as companyid,oppunit,rulename,claimnoticebillno,receredtype,creditamount", filters.toArray(new QFilter[]{}), "");
        int num = 0;
        Map<Long, List<PersonMappingInfo>> transDetMap = new HashMap<>();
        while (transDetails.hasNext()) {
            num++;
            Row next = transDetails.next();
            Long id = next.getLong("id");
            Long companyId = next.getLong("companyid");
            String oppunit = next.getString("oppunit");
            //构建基于公司进行分离后的 入账Map集合
            if (transDetMap.containsKey(companyId)) {
                PersonMappingInfo info = new PersonMappingInfo();
                info.setTransDetail(companyId, id, oppunit);
                List<PersonMappingInfo> personMappingInfos = transDetMap.get(companyId);
                personMappingInfos.add(info);
            } else {
                PersonMappingInfo info = new PersonMappingInfo();
                info.setTransDetail(companyId, id, oppunit);
                List<PersonMappingInfo> list = new ArrayList<>();
                list.add(info);
                transDetMap.put(companyId, list);
            }
        }
        transDetails.close();
        logger.info("查询收款入账中心数据，条件：入账状态-0、认领通知单-空、匹配规则-空，查询结果为【{}】条数据", num);
        return transDetMap;
    }

    /**
     * 查询商务伙伴配置【认领与人员映射关系】单据，获取下供应商、通知签收人
     * 格式为Map<String, Map<Long, PersonMappingInfo>>：<下供应商-[公司ID-人员映射信息]>, 商务伙伴单据状态为已审核
     *
     * @return 下供应商对应的公司人员映射信息
     */
    private Map<String, Map<Long, PersonMappingInfo>> queryBizPartnerData(Set<String> oppUnitNames) {
        // Selecting entry fields flattens each partner into one row per shkd_claentryentity entry,
        // with each row carrying the partner name, one company and one user.
        List<String> selectFields = new ArrayList<>();
        selectFields.add("id");
        selectFields.add("name");
        //公司
        selectFields.add("shkd_claentryentity.shkd_org.id as orgid");
        selectFields.add("shkd_claentryentity.shkd_org.name as orgname");
        //通知签收人
        selectFields.add("shkd_claentryentity.shkd_user.id as userid");
        selectFields.add("shkd_claentryentity.shkd_user.name as username");
        List<QFilter> filters = new ArrayList<>();
        //查询条件1：下供应商名称
        filters.add(new QFilter("name", "in", oppUnitNames));
        //查询条件2：单据状态为已审核，C
        filters.add(new QFilter("status", "=", "C"));
        logger.info("查询商务伙伴的查询条件为，name in [{}]", JSONUtils.toJSONString(oppUnitNames));
        DataSet partnerData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_bizpartner",
                String.join(",", selectFields), filters.toArray(new QFilter[]{}), "");
        // Map<下供应商, Map<公司ID，人员映射信息>>
        Map<String, Map<Long, PersonMappingInfo>> result = new HashMap<>();
        int num = 0;
        while (partnerData.hasNext()) {
            num++;
            Row next = partnerData.next();
            //公司
            Long orgId = next.getLong("orgid");
            String orgName = next.getString("orgname");
            //通知签收人
            Long userId = next.getLong("userid");
            String userName = next.getString("username");
            // Because && binds tighter than ||, a row is skipped when orgId is 0 or when userId is
            // 0. A null orgId or userId passes this test.
            if (orgId != null && orgId == 0 || (userId != null && userId == 0)) {
                continue;
            }
            //商务伙伴
            String partName = next.getString("name");
            logger.info("商务伙伴名称：{},公司：{}，用户：{}", partName, orgName, userName);
            //放入Map<下供应商, Map<公司ID, 人员映射信息>>中
            //基于公司ID查找公司的下供应商对应的认领通知人信息
            if (result.containsKey(partName)) {
                Map<Long, PersonMappingInfo> perMap = result.get(partName);
                if (perMap.containsKey(orgId)) {
                    PersonMappingInfo perMappInfo = perMap.get(orgId);
                    perMappInfo.setUser(userId, userName);
                } else {
                    PersonMappingInfo info = new PersonMappingInfo();
                    info.setUser(userId, userName);
                    perMap.put(orgId, info);
                }
            } else {
                Map<Long, PersonMappingInfo> perMap = new HashMap<>();
                result.put(partName, perMap);
                PersonMappingInfo info = new PersonMappingInfo();
                info.setUser(userId, userName);
                perMap.put(orgId, info);
            }
        }
        partnerData.close();
        logger.info("根据查询条件，共查询到商务伙伴数据：{} 条", num);
        // Keys are partner names, and a partner with no usable entry row is absent from the
        // result.
        return result;
    }

    private void noticeMessage(Map<String, String> ruleNotice) {
        //收款后触发&&通知
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>();
        //封装认领字段对象
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            // The stored JSON was built from a Map, so it is read back as a Map, with userids as a
            // list.
            Map<String, Object> map = SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            //认领规则对应的触发通知消息类型:<字段名,<认领组ID，公司ID，角色IDS。个人IDS>>
            // Key：通知字段编号【userids】
            // Value：通知字段IDS--认领单据信息人员数据【userids、usernames】
            Map<String, List<Object>> typeValue = new HashMap<>();
            // Only userids and usernames were written into the JSON, so usergroupids, orgids and
            // roleids are put with null values.
            typeValue.put("usergroupids", (List) map.get("usergroupids"));
            typeValue.put("orgids", (List) map.get("orgids"));
            typeValue.put("roleids", (List) map.get("roleids"));
            typeValue.put("userids", (List) map.get("userids"));
            //单据ID对应的认领规则通知类型，即该单据需要处理的通知消息类型
            // Key：收款入账单据ID
            // Value：需要通知消息的字段集合
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        // A single call sends the notices for the whole company batch, with "notice" as the type
        // argument.
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }
}
