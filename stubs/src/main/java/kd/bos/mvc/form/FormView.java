// Stand-in for the platform's form view and its data model (host side): opens a form or report bound in
// metadata, runs its plug-ins' events, and keeps what it showed (child view, other parameters, tips, messages).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.Metadata;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final String[] line;
    private final DynamicObject data;
    private final IDataModel model = new Model();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>(), enable = new HashMap<>();
    private final List<String> tips = new ArrayList<>(), messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private FormView child;
    private Object returnData;
    private boolean closed;

    /** Host side: opens the form or report bound in metadata under this id. */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Host side: opens the form of the parameter (its custom params, e.g. sourceMenu, stay readable). */
    public static FormView open(FormShowParameter parameter) {
        return new FormView(parameter);
    }

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        line = bound(parameter.getFormId());
        data = new DynamicObject(parameter.getFormId());
        boolean report = "report".equals(line[0]);
        for (int i = 2; i < (report ? 3 : line.length); i++) {
            AbstractFormPlugin plugin = Metadata.newPlugin(line[i]);
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        ReportQueryParam queryParam = queryParam();
        for (AbstractFormPlugin p : plugins) {
            if (report) {
                ((AbstractReportFormPlugin) p).initDefaultQueryParam(queryParam);
            } else {
                p.afterCreateNewData(e);
            }
        }
        for (int i = 0; !report && i < plugins.size(); i++) {
            plugins.get(i).afterBindData(e);
        }
    }

    /** The form or report line of metadata binding this id, or null. */
    private static String[] bound(String formId) {
        for (String kind : new String[]{"form", "report"}) {
            List<String[]> found = Metadata.find(kind, formId);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    private ReportQueryParam queryParam() {
        return new ReportQueryParam(new FilterInfo(new HashMap<>(data.getValues())));
    }

    /** Host side: runs the report query: beforeQuery, the data plug-in's query and getColumns; fills and returns the report list. */
    public ReportList query() throws Throwable {
        ReportQueryParam queryParam = queryParam();
        for (AbstractFormPlugin p : plugins) {
            ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
        }
        AbstractReportListDataPlugin dataPlugin = Metadata.newPlugin(line[3]);
        DataSet dataSet = dataPlugin.query(queryParam, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        ReportList list = null;
        String[] keys = names;
        for (String[] c : Metadata.find("control", parameter.getFormId())) {
            if ("reportlist".equals(c[3])) {
                list = getControl(c[2]);
                // the report's designed columns follow the kind; without them, the data set's fields
                keys = c.length > 4 ? Arrays.copyOfRange(c, 4, c.length) : names;
            }
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : keys) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            columns.add(column);
        }
        list.getColumns().clear();
        list.getColumns().addAll(dataPlugin.getColumns(columns));
        list.getRows().clear();
        for (Object[] values : dataSet.getRows()) {
            DynamicObject row = new DynamicObject(parameter.getFormId());
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], values[i]);
            }
            list.getRows().add(row);
        }
        return list;
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** A control by key, of the kind metadata gives it (a plain Control otherwise); the same one each time. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String[] m = {"", "", key, ""};
            for (String[] l : Metadata.find("control", parameter.getFormId())) {
                if (l[2].equals(key)) {
                    m = l;
                }
            }
            c = "toolbar".equals(m[3]) ? new Toolbar(key) : "entrygrid".equals(m[3]) ? new EntryGrid(key)
                    : "basedata".equals(m[3]) ? new BasedataEdit(key, m[4]) : "reportlist".equals(m[3]) ? new ReportList(key) : new Control(key);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** A bound form opens as a child view; any other parameter is kept (getShownForms). */
    public void showForm(FormShowParameter p) {
        if (bound(p.getFormId()) != null) {
            child = new FormView(p);
        } else {
            // This stub only keeps the parameter, while the platform opens that form on the
            // client.
            shownForms.add(p);
        }
    }

    public void showTipNotification(String tip) {
        tips.add(tip);
    }

    public void showMessage(String message) {
        messages.add(message);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Delivers closedCallBack to the plug-in of the parameter's CloseCallBack. */
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * Does nothing in this stub, while the platform's view refreshes the control of that key on
     * the client.
     */
    public void updateView(String key) {
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // This stub only records the state for isVisible, while the platform shows or hides
            // the controls on the client.
            this.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    /** Host side: tips shown. */
    public List<String> getTips() {
        return tips;
    }

    /** Host side: messages shown. */
    public List<String> getMessages() {
        return messages;
    }

    /** Host side: parameters shown that no form is bound to (bill cards, lists). */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Host side: the last child view opened, or null. */
    public FormView getChild() {
        return child;
    }

    /** Host side: whether close() ran. */
    public boolean isClosed() {
        return closed;
    }

    /** Host side: false once setVisible(false) hid the control. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Host side: false once setEnable(false) locked the control. */
    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    /** The data model: values on the data entity (or an entry row), each set fires propertyChanged on the plug-ins. */
    private class Model implements IDataModel {

        public void setValue(String key, Object value) {
            data.set(key, value);
            changed(key, 0, value);
        }

        /** Stores into row rowIndex of the first entry of the data entity that has that row. */
        public void setValue(String key, Object value, int rowIndex) {
            // The platform stores into the entry that holds the field, while this stub takes the
            // first entry with enough rows, whatever the key.
            for (Object v : data.getValues().values()) {
                if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).size() > rowIndex) {
                    ((DynamicObjectCollection) v).get(rowIndex).set(key, value);
                    break;
                }
            }
            changed(key, rowIndex, value);
        }

        private void changed(String key, int rowIndex, Object value) {
            PropertyChangedArgs e = new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(rowIndex, value)});
            for (AbstractFormPlugin p : plugins) {
                p.propertyChanged(e);
            }
        }

        public Object getValue(String key) {
            return data.get(key);
        }

        public DynamicObject getDataEntity() {
            return data;
        }

        public DynamicObjectCollection getEntryEntity(String key) {
            return data.getDynamicObjectCollection(key);
        }

        public int createNewEntryRow(String key) {
            DynamicObjectCollection rows = getEntryEntity(key);
            rows.addNew();
            return rows.size() - 1;
        }

        public void deleteEntryData(String key) {
            getEntryEntity(key).clear();
        }

        public MainEntityType getDataEntityType() {
            return new MainEntityType(parameter.getFormId());
        }
    }
}
