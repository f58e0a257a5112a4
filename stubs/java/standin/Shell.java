// Stand-in internals: the shell a user runs to open the forms and click through them. It reads commands from a
// script file (or standard input) and prints what the screen shows after each one. The commands are listed in README.md.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.bill.OperationStatus;

public final class Shell {
    private final PrintStream out;

    public Shell(PrintStream out) {
        this.out = out;
        Screen.reset();
    }

    public static void main(String[] args) throws IOException {
        Shell shell = new Shell(new PrintStream(System.out, true, "UTF-8"));
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            shell.run(line);
        }
    }

    /** Runs one command and returns the lines it printed. */
    public List<String> run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return new ArrayList<>();
        }
        Screen.OUT.clear();
        try {
            exec(line);
        } catch (KDBizException e) {
            Screen.print("error: " + e.getMessage());
        } catch (RuntimeException e) {
            Screen.print("failed: " + e);
        }
        List<String> printed = new ArrayList<>(Screen.OUT);
        out.println("> " + line);
        for (String p : printed) {
            out.println(p);
        }
        return printed;
    }

    private static FormView top() {
        FormView top = Screen.top();
        if (top == null) {
            throw new IllegalStateException("no form is open");
        }
        return top;
    }

    private void exec(String line) {
        String[] words = line.split("\\s+", 3);
        String cmd = words[0];
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        String tail = line.substring(cmd.length()).trim();
        switch (cmd) {
            case "reset":
                Screen.reset();
                break;
            case "load":
                try {
                    Store.loadData(new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read " + arg);
                }
                Screen.print("loaded " + arg);
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(arg));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(arg));
                break;
            case "open":
            case "edit": {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(arg);
                if ("edit".equals(cmd)) {
                    p.setPkId(Values.idOf(parse(rest)));
                    p.setStatus(OperationStatus.EDIT);
                } else if (!rest.isEmpty()) {
                    p.getCustomParams().putAll(JSON.parseObject(rest));
                }
                FormView.open(p, null, false);
                break;
            }
            case "list": {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(arg);
                FormView.open(p, null, true).show(null);
                break;
            }
            case "show":
                top().show(arg.isEmpty() ? null : arg);
                break;
            case "set": {
                String field = arg;
                int row = -1;
                if (field.endsWith("]")) {
                    row = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1));
                    field = field.substring(0, field.indexOf('['));
                }
                Object value = parse(rest);
                if (row < 0) {
                    top().model().setValue(field, value);
                } else {
                    top().model().setValue(field, value, row);
                }
                break;
            }
            case "select": {
                FormView view = top();
                String indexes = view.list ? arg : rest;
                List<Object> rows = Values.asList(indexes.isEmpty() ? null : indexes.contains(",") ? indexes : Long.parseLong(indexes));
                int[] selected = new int[rows.size()];
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = (int) Values.toLong(rows.get(i));
                }
                if (view.list) {
                    view.listSelection = selected;
                } else {
                    ((EntryGrid) view.getControl(arg)).setSelectRows(selected);
                }
                break;
            }
            case "click":
                top().click(arg);
                break;
            case "item":
                top().clickItem(arg, rest);
                break;
            case "op":
                top().invokeOperation(arg);
                break;
            case "f7":
                if (arg.endsWith("]")) {
                    top().f7(arg.substring(0, arg.indexOf('[')), Integer.parseInt(arg.substring(arg.indexOf('[') + 1, arg.length() - 1)));
                } else {
                    top().f7(arg, -1);
                }
                break;
            case "row":
                top().clickRow(arg, Integer.parseInt(rest));
                break;
            case "answer": {
                Object[] pending = Screen.CONFIRMS.pop();
                ConfirmCallBackListener listener = (ConfirmCallBackListener) pending[2];
                MessageBoxResult result = "cancel".equalsIgnoreCase(arg) ? MessageBoxResult.Cancel
                        : "no".equalsIgnoreCase(arg) ? MessageBoxResult.No : MessageBoxResult.Yes;
                ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(pending[0], listener.getCallBackId(), result));
                break;
            }
            case "close": {
                Object data = tail.isEmpty() ? null : JSON.parse(tail);
                top().close(data == null || data instanceof String ? data : JSON.toJSONString(data));
                break;
            }
            case "wait":
                while (!Screen.BACKGROUND.isEmpty()) {
                    Screen.BACKGROUND.remove(0).run();
                }
                break;
            case "poll":
                for (FormView view : new ArrayList<>(Screen.FORMS)) {
                    for (Control c : view.controls.values()) {
                        if (c instanceof ProgressBar && ((ProgressBar) c).isRunning()) {
                            for (ProgresssListener l : new ArrayList<>(((ProgressBar) c).getProgressListeners())) {
                                ProgressEvent evt = new ProgressEvent(c);
                                l.onProgress(evt);
                                Screen.print("progress " + view.getFormId() + "." + c.getKey() + " " + evt.getProgress());
                            }
                        }
                    }
                }
                break;
            case "mainorgs":
                top().mainOrgIds.clear();
                for (Object id : Values.asList(arg.isEmpty() ? null : arg.contains(",") ? arg : Long.parseLong(arg))) {
                    top().mainOrgIds.add(Values.toLong(id));
                }
                break;
            case "search":
                top().search(arg, rest);
                top().show(null);
                break;
            case "page":
                top().listPage = Integer.parseInt(arg);
                top().show(null);
                break;
            case "filter":
                ((FilterGrid) top().getControl(arg)).SetValue(JSON.parseObject(rest, FilterCondition.class));
                break;
            case "lock":
                Locks.require(Locks.key(arg, rest.split("\\s+")[0], "default_netctrl"), Long.parseLong(rest.split("\\s+")[1]), true);
                break;
            case "print":
                for (DynamicObject rec : Store.load(arg, null)) {
                    Screen.print(recordText(rec));
                }
                break;
            case "sql":
                sql(tail);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** A value typed after a field: JSON (quoted text, numbers, arrays, null) or plain text. */
    private static Object parse(String text) {
        if (text.isEmpty() || "null".equals(text)) {
            return null;
        }
        if (text.startsWith("\"") || text.startsWith("[") || text.startsWith("{") || text.matches("-?\\d+(\\.\\d+)?|true|false")) {
            Object v = JSON.parse(text);
            return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
        }
        return text;
    }

    static String recordText(DynamicObject rec) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : rec.getDataEntityType().getProperties()) {
            Object v = rec.get(p.getName());
            String text = Values.format(v);
            if (v instanceof DynamicObjectCollection && "entry".equals(Values.typeOf(p))) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add("{" + recordText(row) + "}");
                }
                text = rows.toString();
            }
            if (v == null || "".equals(v) || Boolean.FALSE.equals(v) || "[]".equals(text) || v instanceof Number && "0".equals(text) && !"id".equals(p.getName())) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : " ").append(p.getName()).append('=').append(text);
        }
        return sb.toString();
    }

    private static void sql(String sql) {
        try (Statement st = Store.h2().createStatement()) {
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        sb.append(i == 1 ? "" : " ").append(md.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                    }
                    Screen.print(sb.toString());
                }
            } else {
                Screen.print(st.getUpdateCount() + " rows");
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

}
