/*
 * Builds a project ledger report: it unions bill data from several bill types, totals the amount
 * fields per project (and per contract when the hide-contract filter is set), then adds subtotal
 * rows for each project group and rolls them up the group tree. Subtotal rows are marked by '-' in
 * the project code and carry placeholder project and contract columns. The flag read in query is
 * kept on the instance and steers grouping, the placeholder columns and, in getColumns, which
 * contract columns are hidden. queryProjectGroup orders the groups so that each group is handled
 * only after all of its descendants.
 */
package shkd.fi.em.plugin.report;

import com.alibaba.nacos.common.utils.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ProjectRptListPlugin extends AbstractReportListDataPlugin {


    private static final Log logger = LogFactory.getLog(ProjectRptListPlugin.class);

    /**
     * Set from the report filter in query and read afterwards by the grouping, placeholder and
     * column code; before any query runs it is false.
     */
    private boolean hideContract; //是否隐藏合同
    /***不按合同汇总声明分组字段***/
    private String[] noConGroupFields = {"shkd_projectcode", //项目编号
            "shkd_projectid", //项目id
            "shkd_projectname", //项目名称
            "shkd_progrouppid", //项目分组pid
            "shkd_progroupparentid", //项目分组父级id
            "shkd_progroupnumber", //项目分组编码
            "shkd_progroupname", //项目分组名称
            "shkd_progrouplongnum"  //项目分组长编码
    } ;

    /***按合同汇总声明分组字段***/
    private String[] conGroupFields = {"shkd_projectcode", //项目编号
            "shkd_projectid", //项目id
            "shkd_projectname", //项目名称
            "shkd_progrouppid", //项目分组pid
            "shkd_progroupparentid", //项目分组父级id
            "shkd_progroupnumber", //项目分组编码
            "shkd_progroupname", //项目分组名称
            "shkd_progrouplongnum",  //项目分组长编码
            //合同字段
            "shkd_conid", //合同id
            "shkd_contractnum", //合同编号
            "shkd_contractname", //合同名称
            "shkd_contracttype", //合同类型
            "shkd_frameworkcontract", //是否框架合同
            "shkd_amountsum" //合同总额
    } ;

    /***根据分组分组字段***/
    private String[] groupFields = {
            "shkd_progrouppid", //项目分组pid
            "shkd_progroupparentid", //项目分组父级id
            "shkd_progroupnumber", //项目分组编码
            "shkd_progroupname", //项目分组名称
            "shkd_progrouplongnum"  //项目分组长编码
    } ;

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        try {
            // Helper state is set before initialize and buildFilter run, so these calls must stay
            // ahead of them.
            CustomRepListCommonHelper.setContractRep(false);
            hideContract = reportQueryParam.getFilter().getBoolean("shkd_hidecontract"); //是否隐藏合同列
            CustomRepListCommonHelper.setHideContract(hideContract);
            //初始化配置参数
            CustomRepListCommonHelper.initialize();
            //查询条件处理
            Map<String, Object> filterMap = CustomRepListCommonHelper.buildFilter(reportQueryParam.getFilter());
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            // Any call carrying a sourceMenu custom parameter, whatever its value, limits rows to
            // bills created by the current user.
            if(MapUtil.isNotEmpty(customParam) && customParam.containsKey("sourceMenu")){
                logger.info("台账入口：员工服务云-报账平台");
                filterMap.put("creator", UserServiceHelper.getCurrentUserId());
            }
            // The flag also goes into the filter map passed to queryBillData, so the bill queries
            // get the same setting the grouping uses.
            filterMap.put("hideContract",hideContract);
            //声明合并数据集
            DataSet unionDataSet = null;
            // The accumulated set is passed back into each call, starting from null, so every bill
            // type's rows end up in one set.
            for (String billType : CustomRepListCommonHelper.getBillTypes()) {
                //查询数据
                unionDataSet = CustomRepListCommonHelper.queryBillData(unionDataSet, filterMap, this.getClass().getName(), billType);
            }

            GroupbyDataSet groupbyDataSet;
            // With the flag set, rows stay split per project and contract; otherwise the contract
            // fields drop out and each project gets one row.
            if (hideContract){
                groupbyDataSet=unionDataSet.groupBy(conGroupFields);
            }else {
                groupbyDataSet = unionDataSet.groupBy(noConGroupFields);
            }

            for (String amount : CustomRepListCommonHelper.getAmountFields()) {
                groupbyDataSet.sum(amount);
            }
            DataSet dataSet = groupbyDataSet.finish();
            return sumByProjectGroup(dataSet);
        } catch (Exception e) {
            // The error is logged here and rethrown unchanged to the report framework.
            logger.error(e);
            throw e;
        }

    }

    /**
     * 按项目分组汇总
     */
    private DataSet sumByProjectGroup(DataSet dataSet) {
        // Layers run from the deepest groups to the top-level ones, so a group's children are
        // lifted before the group itself; the list always ends with the top-level list, so it is
        // never empty and the first pass always runs.
        List<List<TreeNode>> groupList = queryProjectGroup(); //所有项目组 分层
        int index=0;
        for (List<TreeNode> nodes : groupList) {
            // The first pass does not use its nodes: one group-by subtotals every project group,
            // giving a '-' row per group that keeps the group's own parent id.
            if (index==0){
                GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFields);
                for (String amount : CustomRepListCommonHelper.getAmountFields()) {
                    groupbyDataSet.sum(amount);
                }
                DataSet finish = groupbyDataSet.finish();
                // Placeholder columns give the subtotal every column of the detail set, and select
                // puts them in the same order so union lines the rows up.
                finish=addSumDataSetField(finish);
                finish=finish.select(dataSet.getRowMeta().getFieldNames());
                dataSet=dataSet.union(finish);
            }else {

                for (TreeNode node : nodes) {
                    Map<String,Object> map = (Map<String, Object>) node.getData();
                    // Field names of the current set, rewritten below into expressions that
                    // relabel the grouped rows as this node.
                    String[] selectFields=dataSet.getRowMeta().getFieldNames();
                    // Takes the subtotal rows already made for this node's direct child groups
                    // (project code '-'); the node's own projects are in its first-pass subtotal,
                    // so each pass lifts totals one level up the tree.
                    DataSet groupDs = dataSet.filter("(shkd_progroupparentid = "+node.getId()+" and shkd_projectcode ='-' )");
                    GroupbyDataSet groupby = groupDs.groupBy(groupFields);
                    for (String amount : CustomRepListCommonHelper.getAmountFields()) {
                        groupby.sum(amount);
                    }
                    DataSet finishDs = groupby.finish();
                    finishDs=addSumDataSetField(finishDs);
                    for (int i = 0; i < dataSet.getRowMeta().getFieldNames().length; i++) {
                        if ("shkd_progroupparentid".equals(selectFields[i]) ){
                            // Rows with a parent id of 0 keep it; any other value is replaced by
                            // this node's parent id, which is 0 for a top-level node.
                            selectFields[i] = "Case When shkd_progroupparentid <> 0 then "+map.get("parentid")+" else shkd_progroupparentid end shkd_progroupparentid";
                        }else if ("shkd_progroupname".equals(selectFields[i])){
                            // Non-empty group name, number and long number become the node's own
                            // values, so lifted rows merge with the node's own subtotal in the
                            // final group-by.
                            selectFields[i] = "Case When shkd_progroupname != '' then '"+map.get("name")+"' else shkd_progroupname end shkd_progroupname";
                        }else if ("shkd_progroupnumber".equals(selectFields[i])){
                            selectFields[i] = "Case When shkd_progroupnumber != '' then '"+map.get("number")+"' else shkd_progroupnumber end shkd_progroupnumber";
                        }else if ("shkd_progrouplongnum".equals(selectFields[i])){
                            selectFields[i] = "Case When shkd_progrouplongnum != '' then '"+map.get("longnumber")+"' else shkd_progrouplongnum end shkd_progrouplongnum";
                        }else if ("shkd_progrouppid".equals(selectFields[i])){
                            // A nonzero group pid becomes this node's id; together with the parent
                            // id set to the node's parent, a later pass picks these rows up under
                            // the grandparent.
                            selectFields[i] = "Case When shkd_progrouppid <> 0 then "+map.get("id")+" else shkd_progrouppid end shkd_progrouppid";
                        }
                    }
                    finishDs= finishDs.select(selectFields);
                    // Union only appends, so one group can hold several subtotal rows at this
                    // point; the final group-by merges them.
                    dataSet=dataSet.union(finishDs);
                }
            }
            index++;


        }

        // Example: groups A > B > C. Pass one subtotals A, B and C; B's pass lifts C's row as B
        // with parent A; A's pass takes B's own subtotal and the lifted row, both with parent A,
        // and relabels their sum as A. Summing here merges each group's rows into one total.
        GroupbyDataSet groupbyDataSet;
        if (hideContract){
            groupbyDataSet=dataSet.groupBy(conGroupFields);
        }else {
            groupbyDataSet = dataSet.groupBy(noConGroupFields);
        }


        for (String amount : CustomRepListCommonHelper.getAmountFields()) {
            groupbyDataSet.sum(amount);
        }
        DataSet resultDataSet = groupbyDataSet.finish();

        // Ordering by long number keeps rows with the same group long number next to each other.
        return resultDataSet.orderBy(new String[] {"shkd_progrouplongnum","shkd_projectcode"});
    }


    /**
     * Fills the columns a group subtotal lacks with fixed placeholders: contract columns only when
     * the flag is set, project columns always. The '-' project code is what the per-node filter in
     * sumByProjectGroup uses to tell subtotal rows from project rows.
     */
    private DataSet addSumDataSetField(DataSet finish) {
        if (hideContract)  {
            finish=finish.addField("0","shkd_conid");
            finish = finish.addField("'-'", "shkd_contractnum");
            finish = finish.addField("'-'", "shkd_contractname");
            finish = finish.addField("'-'", "shkd_contracttype");
            finish = finish.addField("false", "shkd_frameworkcontract");
            finish = finish.addField("0", "shkd_contractid");
            finish=finish.addNullField(new String[]{"", "shkd_amountsum"}); //自定义字段添加空值
        }
        //补充字段
        finish = finish.addField("'-'","shkd_projectcode");
        finish = finish.addField("'-'","shkd_projectname");
        finish = finish.addField("0","shkd_projectid");
        finish = finish.addField("0","project");
        finish = finish.addField("0","shkd_contractinfo");
        finish = finish.addField("'-'","shkd_projectlongcode");
        return finish;
    }

    /**
     * 查询所有项目组
     */
    private List<List<TreeNode>> queryProjectGroup() {
        // Layers are built in two parts: first the peeled layers of groups that have a parent,
        // deepest first, then one list of top-level groups that are not leaves.
        List<List<TreeNode>> newList = new ArrayList<>();
        //树形结构
        List<TreeNode> parentList = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        // Only enabled groups in status C are read; ordering by level and number fixes the order
        // of nodes within each layer.
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_projectkind", "level,isleaf,number,name,id,longnumber,parent.id as parentid,parent.number as parentnumber,parent.name as parentname,parent.longnumber as parlongnumber",
                filters.toArray(new QFilter[0]), "");
        ds=ds.orderBy(new String[]{"level","number"});
        List<TreeNode> treeNodes = new ArrayList<>();
        while(ds.hasNext()){
            Row next = ds.next();
            TreeNode treeNode = new TreeNode();
            treeNode.setId(next.getString("id"));
            treeNode.setText(next.getString("name"));
            Map<String,Object> data=new HashMap<>();
            data.put("name",next.getString("name"));
            data.put("number",next.getString("number"));
            data.put("id",next.getLong("id"));
            data.put("longnumber",next.getString("longnumber"));
            treeNode.setData(data);
            // A group with a nonzero parent goes into the peeling list. A top-level group gets
            // parent id 0 and joins the final layer only if it has children; top-level leaves
            // appear in no list but are still subtotaled in the first pass.
            if (next.getLong("parentid")!=null && next.getLong("parentid")!=0){
                treeNode.setParentid(next.getString("parentid"));
                data.put("parentid",next.getLong("parentid"));
                data.put("parentnumber",next.getString("parentnumber"));
                data.put("parentname",next.getString("parentname"));
                data.put("parlongnumber",next.getString("parlongnumber"));
                treeNodes.add(treeNode);
            }else {
                data.put("parentid",0L);
                if (!next.getBoolean("isleaf"))
                    parentList.add(treeNode);

            }

        }
        ds.close();
        List<TreeNode> currentLeave = treeNodes;
        // Each round takes the nodes that no remaining node names as its parent, so a node is
        // recorded only after all of its descendants. Example: A > B > C and A > D give B, C, D
        // here; round one yields C and D, round two B, and A comes from parentList, giving [[C,
        // D], [B], [A]].
        while (currentLeave.size()>0) {
            //找出当前集合中没有子节点的节点
            List<TreeNode> lastLeave = new ArrayList<>();
            for (TreeNode treeNode : currentLeave) {
                boolean bLastLeave = true;
                for (TreeNode node : currentLeave) {
                    if (treeNode.getId().equals(node.getParentid())) {
                        bLastLeave = false;
                        break;
                    }
                }

                if (bLastLeave) {
                    lastLeave.add(treeNode);
                }
            }

            //把最后一层记录
            newList.add(lastLeave);


            //去掉已经记录了的
            currentLeave.removeAll(lastLeave);
        }

        newList.add(parentList);
        return newList;
    }

    /**
     * Reads the flag stored by query on this instance; when it is false every contract column is
     * hidden, and when it is set the columns are left as given.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> list) throws Throwable {
        if(!hideContract){ //未隐藏
            Set<String> hideField=new HashSet<>();
            hideField.add("shkd_contractnum");
            hideField.add("shkd_conid");
            hideField.add("shkd_contractname");
            hideField.add("shkd_contracttype");
            hideField.add("shkd_frameworkcontract");
            hideField.add("shkd_amountsum");
            for (AbstractReportColumn column : list) {
                // Each column is cast to ReportColumn, so any other column type in the list would
                // throw here.
                ReportColumn rColumn = (ReportColumn) column;
                String key = rColumn.getFieldKey();
                if (hideField.contains(key)){
                    rColumn.setHide(true);
                }
            }
        }

        return super.getColumns(list);
    }
}
