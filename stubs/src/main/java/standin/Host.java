// Part of the form platform stand-in (not the platform itself): the command-line host. It loads data files,
// then runs steps, one user request each, and prints what each view logged and the model after each step.
// Usage: standin.Host [--data FILE]... STEP...   (the steps are listed in README.md)
package standin;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;

public final class Host {

    private static final Pattern ROW = Pattern.compile("(.+)\\[(\\d+)]");
    private static final Pattern SPREAD_CELL = Pattern.compile("(.+)\\[(\\d+),(\\d+)]");
    private static final Map<View, Integer> PRINTED = new HashMap<>();
    /** The view that an on: step chose, instead of the view on top. */
    private static View target;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        FormRuntime.reset();
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i])) {
                DataStore.loadFile(Paths.get(args[++i]));
            } else {
                steps.add(args[i]);
            }
        }
        for (String step : steps) {
            System.out.println("> " + step);
            try {
                run(step);
            } catch (RuntimeException e) {
                printLogs();
                System.out.println("  error: " + e);
                System.exit(1);
            }
            printLogs();
            View top = current();
            if (top != null) {
                print(top);
            }
        }
    }

    private static void run(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        if ("open".equals(verb) || "list".equals(verb)) {
            target = null;
        }
        if ("open".equals(verb) || "list".equals(verb) || "user".equals(verb)) {
            if ("user".equals(verb)) {
                RequestContext.get().setCurrUserId(Long.parseLong(arg));
            } else if ("list".equals(verb)) {
                String[] target = arg.split("\\?", 2);
                FormRuntime.list(target[0], params(target.length > 1 ? target[1] : null));
            } else {
                open(arg);
            }
            return;
        }
        if ("enroll".equals(verb)) {
            EnrollFlow.run(arg);
            return;
        }
        if ("on".equals(verb)) {
            target = null;
            for (View seen : FormRuntime.seen()) {
                target = seen.getEntityId().equals(arg) && !seen.isClosed() ? seen : target;
            }
            if (target == null) {
                throw new IllegalArgumentException("no open form " + arg);
            }
            return;
        }
        View view = current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        String[] pair = arg.split("=", 2);
        switch (verb) {
            case "set":
                Matcher row = ROW.matcher(pair[0]);
                String[] keys = (row.matches() ? row.group(1) : pair[0]).split("\\.");
                if (!view.isEnabled(keys[0]) || !view.isEnabled(keys[keys.length - 1])) {
                    view.log("set: " + pair[0] + " is disabled");
                    break;
                }
                if (row.matches()) {
                    String field = row.group(1).substring(row.group(1).indexOf('.') + 1);
                    view.request(v -> {
                        // the user edits a cell of that row, which makes it the current row
                        v.getModel().setEntryCurrentRowIndex(((Model) v.getModel()).entryOf(field), Integer.parseInt(row.group(2)));
                        v.getModel().setValue(field, pair[1], Integer.parseInt(row.group(2)));
                    });
                } else {
                    view.request(v -> v.getModel().setValue(pair[0], pair[1]));
                }
                break;
            case "op":
                view.invokeOperation(arg);
                break;
            case "dialog":
                String[] dialog = arg.split("\\?", 2);
                String[] form = dialog[0].split(":", 2);
                target = null;
                FormRuntime.openDialog(form[0], form.length > 1 ? form[1] : null, params(dialog.length > 1 ? dialog[1] : null));
                break;
            case "select":
                String[] rows = pair[1].split(",");
                int[] indexes = new int[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    indexes[i] = Integer.parseInt(rows[i].trim());
                }
                view.selectRows(pair[0], indexes);
                break;
            case "f7":
                Matcher f7 = ROW.matcher(arg);
                String f7Field = f7.matches() ? f7.group(1).substring(f7.group(1).indexOf('.') + 1) : arg;
                view.f7(f7Field, f7.matches() ? Integer.parseInt(f7.group(2)) : -1);
                break;
            case "addrow":
                view.request(v -> v.getModel().createNewEntryRow(arg));
                break;
            case "delrow":
                Matcher deleted = ROW.matcher(arg);
                if (!deleted.matches()) {
                    throw new IllegalArgumentException("delrow:ENTRY[ROW] expected");
                }
                view.request(v -> v.getModel().deleteEntryRow(deleted.group(1), Integer.parseInt(deleted.group(2))));
                break;
            case "node":
                if (view.isList()) {
                    view.treeNodeClick(pair[1]);
                } else {
                    view.clickTreeNode(pair[0], pair[1]);
                }
                break;
            case "confirm":
                view.confirm("OK".equals(arg) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(arg));
                break;
            case "click":
                view.click(arg);
                break;
            case "item":
                view.itemClick(arg.substring(0, arg.indexOf('.')), arg.substring(arg.indexOf('.') + 1));
                break;
            case "upload":
                view.upload(pair[0], Paths.get(pair[1]));
                break;
            case "remove":
                Matcher removed = ROW.matcher(arg);
                if (!removed.matches()) {
                    throw new IllegalArgumentException("remove:PANEL[ROW] expected");
                }
                view.removeAttachment(removed.group(1), Integer.parseInt(removed.group(2)));
                break;
            case "close":
                view.userClose();
                break;
            case "link":
                Matcher link = ROW.matcher(arg);
                if (!link.matches()) {
                    throw new IllegalArgumentException("link:FIELD[ROW] expected");
                }
                view.link(link.group(1).substring(link.group(1).indexOf('.') + 1), Integer.parseInt(link.group(2)));
                break;
            case "embed":
                String[] embedded = arg.split("\\?", 2);
                String[] embedForm = embedded[0].split(":", 2);
                FormRuntime.embed(embedForm[0], embedForm.length > 1 ? embedForm[1] : null,
                        params(embedded.length > 1 ? embedded[1] : null));
                break;
            case "search":
                view.search(pair[0], pair.length > 1 ? pair[1] : "");
                break;
            case "tab":
                view.selectTab(pair[0], pair[1]);
                break;
            case "filter":
                String filterRow = pair.length > 1 ? pair[1].trim() : "";
                String[] row3 = filterRow.isEmpty() ? new String[] {null, null, null}
                        : filterRow.split(filterRow.contains(",") ? "," : "\\s+", 3);
                if (row3.length < 2) {
                    throw new IllegalArgumentException("filter:GRID=FIELD,COMPARE,VALUE expected");
                }
                view.addFilterRow(pair[0], row3[0], row3[1], row3.length > 2 ? row3[2] : null);
                break;
            case "cell":
                Matcher cell = ROW.matcher(pair[0]);
                if (!cell.matches()) {
                    throw new IllegalArgumentException("cell:FIELD[ROW]=VALUE expected");
                }
                view.editCell(cell.group(1).substring(cell.group(1).indexOf('.') + 1), Integer.parseInt(cell.group(2)), pair[1]);
                break;
            case "spread":
                Matcher spread = SPREAD_CELL.matcher(pair[0]);
                if (!spread.matches()) {
                    throw new IllegalArgumentException("spread:KEY[ROW,COL]=VALUE expected");
                }
                view.editSpreadCell(spread.group(1), Integer.parseInt(spread.group(2)), Integer.parseInt(spread.group(3)), pair[1]);
                break;
            case "button":
                Matcher button = ROW.matcher(arg);
                if (!button.matches()) {
                    throw new IllegalArgumentException("button:FIELD[ROW] expected");
                }
                view.clickCell(button.group(1).substring(button.group(1).indexOf('.') + 1), Integer.parseInt(button.group(2)));
                break;
            case "pick":
                String[] picked = arg.split(",");
                int[] pickedRows = new int[picked.length];
                for (int i = 0; i < picked.length; i++) {
                    pickedRows[i] = Integer.parseInt(picked[i].trim());
                }
                view.pick(pickedRows);
                break;
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The view the steps act on: the one an on: step chose while it is open, else the view on top. */
    private static View current() {
        return target != null && !target.isClosed() ? target : FormRuntime.top();
    }

    /** open:FORMID[:PK][?param=value&...] */
    private static void open(String arg) throws UnsupportedEncodingException {
        String[] target = arg.split("\\?", 2);
        String[] form = target[0].split(":", 2);
        FormRuntime.open(form[0], form.length > 1 ? form[1] : null, params(target.length > 1 ? target[1] : null));
    }

    /** param=value&... (values URL-encoded, so "%20" is a space) */
    private static Map<String, Object> params(String text) throws UnsupportedEncodingException {
        Map<String, Object> params = new LinkedHashMap<>();
        if (text != null) {
            for (String param : text.split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void printLogs() {
        for (View view : FormRuntime.seen()) {
            List<String> log = view.log();
            int from = PRINTED.getOrDefault(view, 0);
            for (String line : log.subList(from, log.size())) {
                System.out.println("  [" + view.getEntityId() + "] " + line);
            }
            PRINTED.put(view, log.size());
        }
    }

    private static void print(View view) {
        if (view.isList()) {
            if (view.getTreeModel() != null) {
                List<String> nodes = new ArrayList<>();
                view.getTreeNodes().forEach(node -> nodes.add(node.getPkValue() + " " + node.getString("number")));
                System.out.println("  tree " + view.getEntityId() + ": " + nodes);
            }
            System.out.println("  list " + view.getEntityId() + ":");
            List<DynamicObject> rows = view.getListRows();
            for (int i = 0; i < rows.size(); i++) {
                System.out.println("    [" + i + "] " + fields(rows.get(i)));
            }
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        if (view.getFormShowParameter().getCaption() != null) {
            System.out.println("  caption " + view.getEntityId() + ": " + view.getFormShowParameter().getCaption());
        }
        System.out.println("  model " + view.getEntityId() + ": " + fields(data));
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                System.out.println("    " + p.getName() + ": " + rows.size() + " row(s)");
                for (int i = 0; i < rows.size(); i++) {
                    System.out.println("      [" + i + "] " + fields(rows.get(i)));
                    printSubEntries(rows.get(i));
                }
            }
        }
        printControls(view);
    }

    /** The trees (focused node marked *, a node's colour in brackets), active tab pages and filter grids of a form. */
    private static void printControls(View view) {
        view.getMeta().controls.forEach((key, type) -> {
            if ("tree".equals(type)) {
                System.out.println("    tree " + key + ":");
                printNodes(view.getTreeRoots(key), view.getFocusedNode(key), "      ");
            } else if ("tab".equals(type) && view.getActiveTab(key) != null) {
                System.out.println("    tab " + key + ": " + view.getActiveTab(key));
            } else if ("filtergrid".equals(type)) {
                System.out.println("    filter " + key + " (" + view.getFilterEntity(key) + "): "
                        + view.getFilterCondition(key).getFilterRow());
            }
        });
    }

    private static void printNodes(List<TreeNode> nodes, String focused, String indent) {
        for (TreeNode node : nodes) {
            System.out.println(indent + (node.getId().equals(focused) ? "* " : "") + node.getId() + " " + node.getText()
                    + (node.getColor() == null ? "" : " (" + node.getColor() + ")"));
            printNodes(node.getChildren(), focused, indent + "  ");
        }
    }

    private static String fields(DynamicObject obj) {
        StringBuilder text = new StringBuilder();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                text.append(text.length() == 0 ? "" : ", ").append(p.getName()).append(" = ")
                        .append(format(obj.get(p.getName())));
            }
        }
        return text.toString();
    }

    private static String format(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> pks = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> pks.add(format(row.get("fbasedataid"))));
            return pks.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /** The rows of the sub-entries of an entry row. */
    private static void printSubEntries(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < subRows.size(); i++) {
                    System.out.println("        " + p.getName() + "[" + i + "] " + fields(subRows.get(i)));
                }
            }
        }
    }
}
