// Part of the form platform stand-in (not the platform itself): the in-memory data store. Rows per entity,
// pk assigned on save, filters evaluated in memory with values compared as a database would ('0' equals
// "0", 1L equals 1, a reference equals its pk), and the permission grants, application parameters and code
// rules that the runner or a test loads.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps all data in static maps shared by every caller, each public method locking the class: rows
 * per entity in insertion order keyed by pk, plus grants, parameters and code-rule prefixes with
 * their counters. save gives ids and stores a copy, and find, select and query hand back copies,
 * so a caller's changes reach the store only through another save. Rows of the two entity names in
 * Metadata.ENTITY_OBJECT and Metadata.OBJECT_TYPE are built afresh from the form metadata on every
 * call, so a save or delete there is lost. query gives one flat row per entry row once a selected
 * path or a filter goes into an entry. Every filter is tested in memory on normalized values,
 * unlike a real database, which runs the query itself.
 */
public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    /** Reads a date given as text ("2024-01-01") as the date a database compares. */
    private static final DynamicProperty DATE = new DynamicProperty("date", "datetime");
    private static final Set<List<Object>> GRANTS = new HashSet<>();
    private static final Map<String, Object> APP_PARAMETERS = new HashMap<>();
    private static final Map<String, String> CODE_RULES = new HashMap<>();
    private static final Map<String, Integer> CODE_RULE_SEQ = new HashMap<>();
    private static long nextId = 100001L;

    private DataStore() {
    }

    /** Drops every row, grant, parameter and code rule, then loads the preset rows the application ships (data/*.json). */
    public static synchronized void clear() {
        TABLES.clear();
        GRANTS.clear();
        APP_PARAMETERS.clear();
        CODE_RULES.clear();
        CODE_RULE_SEQ.clear();
        Metadata.resources("data").forEach(DataStore::load);
    }

    public static synchronized Object getAppParameter(String appId, String key) {
        return APP_PARAMETERS.get(appId + "/" + key);
    }

    /** The next number of the entity's code rule (its prefix and a running number), or null without a rule. */
    public static synchronized String nextCodeRuleNumber(String entity) {
        String prefix = CODE_RULES.get(entity);
        return prefix == null ? null : String.format("%s%04d", prefix, CODE_RULE_SEQ.merge(entity, 1, Integer::sum));
    }

    /** Lets a user hold a permission item on an entity of an app. */
    public static synchronized void grant(long userId, String appId, String entity, String permItem) {
        GRANTS.add(Arrays.asList(userId, appId, entity, permItem));
    }

    public static synchronized boolean hasGrant(long userId, String appId, String entity, String permItem) {
        return GRANTS.contains(Arrays.asList(userId, appId, entity, permItem));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        if (Metadata.ENTITY_OBJECT.equals(entity)) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Metadata.FormMeta meta : Metadata.all()) {
                DynamicObject row = new DynamicObject(Metadata.getEntityType(entity));
                row.set("number", meta.id);
                row.set("name", meta.name);
                row.set("enable", "1");
                rows.put(meta.id, row);
            }
            return rows;
        }
        if (Metadata.OBJECT_TYPE.equals(entity)) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Metadata.FormMeta meta : Metadata.all()) {
                DynamicObject row = new DynamicObject(Metadata.getEntityType(entity));
                row.set("id", meta.id);
                row.set("number", meta.id);
                row.set("name", meta.name);
                row.set("parent", meta.parent);
                rows.put(meta.id, row);
            }
            return rows;
        }
        Metadata.get(entity);
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores a copy of the object, first giving it and its entry rows a pk where they have none. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(obj.getPkValue(), obj.copy());
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        DynamicProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null && "long".equals(pk.getType()) && obj.getLong(pk.getName()) == 0L) {
            obj.set(pk.getName(), nextId++);
        }
        for (Object p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(((EntryProp) p).getName())) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    /** A copy of the row with this pk, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Object key = Metadata.getEntityType(entity).getPrimaryKey().convert(pk);
        DynamicObject row = table(entity).get(key);
        return row == null ? null : row.copy();
    }

    /** Copies of the rows that pass every filter, ordered by the order-by text ("f1 desc,f2"). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (passes(row, null, null, filters)) {
                result.add(row.copy());
            }
        }
        sort(result, orderBy, (row, path) -> first(values(row, path)));
        return result;
    }

    /** Deletes the rows that pass every filter; gives their count. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = table(entity).values().iterator(); it.hasNext(); ) {
            if (passes(it.next(), null, null, filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Flat query rows keyed by the selected names ("id,project.id,entryentity.qty as qty"). When a selected
     * name or a filter goes into an entry, there is one row per entry row.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        DynamicObjectType mainType = Metadata.getEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts[parts.length - 1].trim()});
        }
        String entry = null;
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        addFilterProperties(filters, paths);
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (mainType.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        fields.forEach(f -> rowType.registerProperty(new DynamicProperty(f[1], "object")));
        List<DynamicObject[]> contexts = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject head = row.copy();
            if (entry == null || head.getDynamicObjectCollection(entry).isEmpty()) {
                contexts.add(new DynamicObject[] {head, null});
            } else {
                head.getDynamicObjectCollection(entry).forEach(r -> contexts.add(new DynamicObject[] {head, r}));
            }
        }
        String entryKey = entry;
        List<DynamicObject[]> passed = new ArrayList<>();
        for (DynamicObject[] context : contexts) {
            if (passes(context[0], entryKey, context[1], filters)) {
                passed.add(context);
            }
        }
        sort(passed, orderBy, (context, path) -> first(values(context[0], entryKey, context[1], path)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] context : passed) {
            DynamicObject out = result.addNew();
            fields.forEach(f -> out.set(f[1], first(values(context[0], entryKey, context[1], f[0]))));
        }
        return result;
    }

    private static void addFilterProperties(QFilter[] filters, List<String> paths) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.test(leaf -> paths.add(leaf.getProperty()));
            }
        }
    }

    private interface Reader<T> {
        Object read(T item, String path);
    }

    private static <T> void sort(List<T> items, String orderBy, Reader<T> reader) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<T> next = (a, b) -> compare(reader.read(a, words[0]), reader.read(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        items.sort(order);
    }

    private static boolean passes(DynamicObject head, String entry, DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(leaf -> matches(values(head, entry, row, leaf.getProperty()), leaf))) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> values(DynamicObject head, String entry, DynamicObject row, String path) {
        if (entry != null && path.startsWith(entry + ".")) {
            return row == null ? Arrays.asList((Object) null) : values(row, path.substring(entry.length() + 1));
        }
        return values(head, path);
    }

    /** The values at a dotted path; a path through a collection gives one value per row. */
    private static List<Object> values(DynamicObject obj, String path) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty prop = type.getProperty(path);
        int dot = path.indexOf('.');
        if (prop == null && dot > 0 && type.getProperty(path.substring(0, dot)) != null) {
            Object head = obj.get(path.substring(0, dot));
            List<Object> result = new ArrayList<>();
            if (head instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) head).forEach(r -> result.addAll(values(r, path.substring(dot + 1))));
            } else if (head instanceof DynamicObject) {
                result.addAll(values((DynamicObject) head, path.substring(dot + 1)));
            } else {
                result.add(null);
            }
            return result;
        }
        if (prop instanceof DynamicCollectionProperty) {
            List<Object> result = new ArrayList<>();
            obj.getDynamicObjectCollection(path).forEach(r -> result.add(r.getPkValue()));
            return result.isEmpty() ? Arrays.asList((Object) null) : result;
        }
        Object value = obj.get(path);
        return Arrays.asList(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean matches(List<Object> values, QFilter filter) {
        Object expected = filter.getValue();
        for (Object value : values) {
            if (matches(value, filter.getCP(), expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object value, String cp, Object expected) {
        switch (cp) {
            case "=":
                return equal(value, expected);
            // A null value passes != and <> here, and passes not in below as well, whereas in SQL
            // any comparison with NULL is never true, so a database leaves such a row out.
            case "!=":
            case "<>":
                return !equal(value, expected);
            case ">":
                return value != null && compare(value, expected) > 0;
            case ">=":
                return value != null && compare(value, expected) >= 0;
            case "<":
                return value != null && compare(value, expected) < 0;
            case "<=":
                return value != null && compare(value, expected) <= 0;
            case "in":
                return in(value, expected);
            case "not in":
                return !in(value, expected);
            case "like":
                return value != null && like(value, expected);
            case "not like":
                return value == null || !like(value, expected);
            case "is null":
                return value == null;
            case "is not null":
                return value != null;
            default:
                throw new IllegalArgumentException("compare type not known: " + cp);
        }
    }

    private static boolean in(Object value, Object expected) {
        Collection<?> items = expected instanceof Collection ? (Collection<?>) expected
                : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Arrays.asList(expected);
        for (Object item : items) {
            if (equal(value, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object value, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : normalize(pattern).toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(normalize(value).toString()).matches();
    }

    /** A value as the database holds it: booleans and chars as text, numbers as decimals, rows as pks. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == null && b == null : compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            try {
                return new BigDecimal(x.toString().trim()).compareTo(new BigDecimal(y.toString().trim()));
            } catch (NumberFormatException e) {
                return x.toString().compareTo(y.toString());
            }
        }
        if (x instanceof Date || y instanceof Date) {
            return ((Date) DATE.convert(x)).compareTo((Date) DATE.convert(y));
        }
        return x.toString().compareTo(y.toString());
    }

    /** Loads a data file: extra entity metadata, rows and grants (format in README.md). */
    public static void loadFile(Path file) throws IOException {
        load(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Loads data given as JSON text in the data-file format. */
    public static void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        JSONArray entities = data.getJSONArray("entities");
        if (entities != null) {
            Metadata.register(entities.toJSONString());
        }
        JSONObject rows = data.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    save(fill(new DynamicObject(Metadata.getEntityType(entity)), (JSONObject) row));
                }
            }
        }
        JSONObject params = data.getJSONObject("params");
        for (String app : params == null ? new HashSet<String>() : params.keySet()) {
            params.getJSONObject(app).forEach((key, value) -> APP_PARAMETERS.put(app + "/" + key, value));
        }
        JSONObject codeRules = data.getJSONObject("codeRules");
        if (codeRules != null) {
            codeRules.forEach((entity, prefix) -> CODE_RULES.put(entity, (String) prefix));
        }
        if (data.containsKey("org")) {
            RequestContext.get().setOrgId(data.getLongValue("org"));
        }
        JSONArray grants = data.getJSONArray("grants");
        for (int i = 0; grants != null && i < grants.size(); i++) {
            JSONObject g = grants.getJSONObject(i);
            grant(g.getLongValue("user"), g.getString("app"), g.getString("entity"), g.getString("perm"));
        }
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject values) {
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) value) {
                    DynamicObject row = rows.addNew();
                    if (item instanceof JSONObject) {
                        fill(row, (JSONObject) item);
                    } else {
                        row.set("fbasedataid", item);
                    }
                }
            } else {
                obj.set(key, value);
            }
        }
        return obj;
    }

    /** A new pk, as the store gives one on saving. */
    public static synchronized long nextId() {
        return nextId++;
    }
}
