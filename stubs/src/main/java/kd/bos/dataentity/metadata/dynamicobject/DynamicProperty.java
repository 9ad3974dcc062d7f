// Stand-in for the form platform's entity property: a plain in-memory version, not the platform itself.
// The stand-in keeps the field type of the metadata file ("text", "integer", "long", "decimal", "boolean",
// "date", "datetime", "combo", ...) and converts values to it as the platform's data model does.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private String displayName;
    private IDataEntityType parent;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
        this.displayName = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The stand-in's field type word from the metadata file. */
    public String getType() {
        return type;
    }

    public String getDisplayNameText() {
        return displayName;
    }

    public void setDisplayNameText(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The value a new data entity starts with. */
    public Object getDefaultValue() {
        switch (type) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "date":
            case "datetime":
            case "object":
                return null;
            default:
                return "";
        }
    }

    /** Converts a value given by code or by the runner to this property's value type. */
    public Object convert(Object value) {
        if ("object".equals(type)) {
            return value;
        }
        if (value instanceof Character) {
            value = value.toString();
        }
        if (value == null || "".equals(value)) {
            return getDefaultValue();
        }
        String text = value.toString().trim();
        switch (type) {
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
            case "datetime":
                return value instanceof Date ? value : parseDate(text);
            default:
                return value instanceof String ? value : text;
        }
    }

    private static Date parseDate(String text) {
        try {
            if (text.matches("\\d{9,}")) {
                return new Date(Long.parseLong(text));
            }
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    private int ordinal;
    private boolean mustInput;

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** Whether the form's metadata makes the field must-input ("mustInput"). */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
