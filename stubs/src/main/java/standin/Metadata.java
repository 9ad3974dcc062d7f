// Part of the form platform stand-in (not the platform itself): the metadata registry. It reads the
// application's form files metadata/*.json from the class path, and extra entity files that the runner
// or a test hands in. Every entity it knows is also a row of the business-object base data
// bos_entityobject (pk = number = entity key, enabled). The file format is in README.md.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public final class Metadata {

    /** The business-object base data: one row per known entity. */
    public static final String ENTITY_OBJECT = "bos_entityobject";

    /** The business-object types: one row per known entity, pk = number, with the object a child form belongs to. */
    public static final String OBJECT_TYPE = "bos_objecttype";

    private static final Map<String, FormMeta> FORMS = new LinkedHashMap<>();

    static {
        MainEntityType type = new MainEntityType(ENTITY_OBJECT);
        type.registerProperty(new DynamicProperty("number", "text"));
        type.registerProperty(new DynamicProperty("name", "text"));
        type.registerProperty(new DynamicProperty("enable", "combo"));
        type.setPrimaryKeyName("number");
        FORMS.put(ENTITY_OBJECT, new FormMeta(new JSONObject(), type, "base"));
        MainEntityType objectType = new MainEntityType(OBJECT_TYPE);
        objectType.registerProperty(new DynamicProperty("id", "text"));
        objectType.registerProperty(new DynamicProperty("number", "text"));
        objectType.registerProperty(new DynamicProperty("name", "text"));
        objectType.registerProperty(new DynamicProperty("parent", "text"));
        FORMS.put(OBJECT_TYPE, new FormMeta(new JSONObject(), objectType, "base"));
        loadClassPath();
    }

    private Metadata() {
    }

    /** One form or entity: its data type, controls, operations and plug-ins. */
    public static final class FormMeta {
        public final String id;
        public final String name;
        /** form, bill, base or dynamic. */
        public final String type;
        public final MainEntityType entityType;
        /** Control key to control type ("button", "toolbar", "attachment", ...). */
        public final Map<String, String> controls = new LinkedHashMap<>();
        /** Toolbar item key to the key of its toolbar. */
        public final Map<String, String> toolbarItems = new LinkedHashMap<>();
        /** Operation key to operation type ("save", "submit", "audit", "delete", "close", "donothing", ...). */
        public final Map<String, String> operations = new LinkedHashMap<>();
        public final List<String> plugins = new ArrayList<>();
        public final List<String> listPlugins = new ArrayList<>();
        /** The base-data field whose entity is the left tree of the list, or null for a list without a tree. */
        public final String tree;
        /** The app the form belongs to: a form opened at the top takes it as its show parameter's app id. */
        public final String app;

        FormMeta(JSONObject json, MainEntityType entityType, String type) {
            this.id = entityType.getName();
            this.name = entityType.getDisplayNameText();
            this.type = type;
            this.entityType = entityType;
            JSONObject controlJson = json.getJSONObject("controls");
            if (controlJson != null) {
                for (String key : controlJson.keySet()) {
                    Object control = controlJson.get(key);
                    if (control instanceof JSONObject) {
                        controls.put(key, ((JSONObject) control).getString("type"));
                        controlNames.put(key, ((JSONObject) control).getString("name"));
                        JSONArray items = ((JSONObject) control).getJSONArray("items");
                        for (int i = 0; items != null && i < items.size(); i++) {
                            toolbarItems.put(items.getString(i), key);
                        }
                    } else {
                        controls.put(key, (String) control);
                    }
                }
            }
            JSONObject opJson = json.getJSONObject("operations");
            if (opJson != null) {
                opJson.forEach((key, opType) -> operations.put(key, (String) opType));
            }
            addAll(plugins, json.getJSONArray("plugins"));
            addAll(listPlugins, json.getJSONArray("listPlugins"));
            tree = json.getString("tree");
            app = json.getString("app");
            parent = json.getString("parent");
        }

        private static void addAll(List<String> to, JSONArray from) {
            if (from != null) {
                from.forEach(item -> to.add((String) item));
            }
        }

        /** Control key to its caption, where the metadata file gives one. */
        public final Map<String, String> controlNames = new LinkedHashMap<>();
        /** The business object a child form (an extension or a mobile form) belongs to, or null. */
        public final String parent;
    }

    public static synchronized FormMeta get(String formId) {
        FormMeta meta = FORMS.get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        return meta;
    }

    public static synchronized boolean exists(String formId) {
        return FORMS.containsKey(formId);
    }

    public static MainEntityType getEntityType(String entity) {
        return get(entity).entityType;
    }

    public static synchronized List<FormMeta> all() {
        return new ArrayList<>(FORMS.values());
    }

    /** Registers one form or entity given in the metadata file format. */
    public static synchronized FormMeta register(JSONObject json) {
        String id = json.getString("id");
        MainEntityType type = new MainEntityType(id);
        type.setDisplayNameText(json.getString("name") == null ? id : json.getString("name"));
        type.setAppId(json.getString("app"));
        type.registerProperty(new DynamicProperty("id", "long"));
        type.setAlias(json.getString("alias"));
        addFields(type, json);
        FormMeta meta = new FormMeta(json, type, json.getString("type") == null ? "form" : json.getString("type"));
        FORMS.put(id, meta);
        return meta;
    }

    private static void addFields(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String fieldType = spec instanceof JSONObject ? field.getString("type") : (String) spec;
                DynamicProperty prop;
                if ("basedata".equals(fieldType)) {
                    prop = new BasedataProp(key, field.getString("entity"));
                } else if ("mulbasedata".equals(fieldType)) {
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.registerProperty(new DynamicProperty("pkid", "long"));
                    rowType.registerProperty(new BasedataProp("fbasedataid", field.getString("entity")));
                    rowType.setPrimaryKeyName("fbasedataid");
                    prop = new MulBasedataProp(key, rowType);
                } else if ("combo".equals(fieldType)) {
                    prop = new ComboProp(key);
                    JSONObject items = field.getJSONObject("items");
                    for (String value : items == null ? new ArrayList<String>() : items.keySet()) {
                        ((ComboProp) prop).getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
                    }
                } else if ("integer".equals(fieldType)) {
                    prop = new IntegerProp(key);
                } else if ("long".equals(fieldType)) {
                    prop = new LongProp(key);
                } else if ("decimal".equals(fieldType)) {
                    prop = new DecimalProp(key);
                } else if ("boolean".equals(fieldType)) {
                    prop = new BooleanProp(key);
                } else {
                    prop = newProperty(key, fieldType);
                }
                if (field.getString("name") != null) {
                    prop.setDisplayNameText(field.getString("name"));
                }
                prop.setMustInput(field.getBooleanValue("mustInput"));
                type.registerProperty(prop);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType rowType = new EntryType(key);
                if (entries.getJSONObject(key).getString("name") != null) {
                    rowType.setDisplayNameText(entries.getJSONObject(key).getString("name"));
                }
                rowType.registerProperty(new DynamicProperty("id", "long"));
                rowType.registerProperty(new DynamicProperty("seq", "integer"));
                addFields(rowType, entries.getJSONObject(key));
                EntryProp entryProp = new EntryProp(key, rowType);
                entryProp.setDisplayNameText(rowType.getDisplayName().toString());
                type.registerProperty(entryProp);
            }
        }
    }

    /** Reads an entity metadata file (one object, or an array of them). */
    public static void loadFile(Path file) throws IOException {
        register(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Registers forms given as JSON text (one object, or an array of them). */
    public static void register(String json) {
        Object parsed = JSON.parse(json, Feature.OrderedField);
        if (parsed instanceof JSONArray) {
            ((JSONArray) parsed).forEach(item -> register((JSONObject) item));
        } else {
            register((JSONObject) parsed);
        }
    }

    private static void loadClassPath() {
        for (String text : resources("metadata")) {
            register(text);
        }
    }

    /** The texts of the class path's json files in this folder, in name order. */
    static List<String> resources(String folder) {
        try {
            List<String> names = new ArrayList<>();
            Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources(folder);
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if ("jar".equals(dir.getProtocol())) {
                    for (JarEntry entry : Collections.list(((JarURLConnection) dir.openConnection()).getJarFile().entries())) {
                        if (entry.getName().matches(folder + "/[^/]+\\.json")) {
                            names.add(entry.getName());
                        }
                    }
                } else {
                    String[] files = new File(dir.toURI()).list((d, name) -> name.endsWith(".json"));
                    for (String name : files == null ? new String[0] : files) {
                        names.add(folder + "/" + name);
                    }
                }
            }
            Collections.sort(names);
            List<String> texts = new ArrayList<>();
            for (String name : names) {
                try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(name)) {
                    texts.add(new String(readAll(in), StandardCharsets.UTF_8));
                }
            }
            return texts;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the " + folder + " files", e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A field of a metadata file's type: each type has the platform's property class. */
    private static DynamicProperty newProperty(String key, String fieldType) {
        switch (fieldType == null ? "text" : fieldType) {
            case "integer":
                return new IntegerProp(key);
            case "long":
                return new LongProp(key);
            case "decimal":
                return new DecimalProp(key);
            case "boolean":
                return new BooleanProp(key);
            case "date":
                return new DateProp(key);
            case "datetime":
                return new DateTimeProp(key);
            case "combo":
                return new ComboProp(key);
            case "assistant":
                return new AssistantProp(key);
            case "attachment":
                return new AttachmentProp(key);
            default:
                return new DynamicProperty(key, fieldType);
        }
    }

    /**
     * The layout of a form: a field control per header field, an entry grid per entry holding its field
     * controls, then the controls of the metadata file (attachment panels as such), in file order.
     */
    public static FormMetadata getFormMetadata(String formId) {
        FormMeta meta = get(formId);
        FormMetadata form = new FormMetadata();
        for (IDataEntityProperty p : meta.entityType.getProperties()) {
            if ("id".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) p).getItemType();
                EntryAp entry = new EntryAp(p.getName(), entryType.getDisplayName().toString());
                for (IDataEntityProperty f : entryType.getProperties()) {
                    if (!"id".equals(f.getName()) && !"seq".equals(f.getName())) {
                        entry.getItems().add(new FieldAp(f.getName(), f.getDisplayName().toString()));
                    }
                }
                form.getItems().add(entry);
            } else {
                form.getItems().add(new FieldAp(p.getName(), p.getDisplayName().toString()));
            }
        }
        meta.controls.forEach((key, type) -> {
            String name = meta.controlNames.get(key) == null ? key : meta.controlNames.get(key);
            form.getItems().add("attachment".equals(type) ? new AttachmentPanelAp(key, name) : new ControlAp<Object>(key, name));
        });
        return form;
    }
}
