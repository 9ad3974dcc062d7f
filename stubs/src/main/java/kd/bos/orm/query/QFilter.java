// Stand-in for the form platform's query filter: a plain in-memory version, not the platform itself.
// A filter is one condition (property, compare type, value) with the filters joined to it by and/or;
// standin.DataStore evaluates it against rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The stand-in's own: joins the joined filters left to right, each condition tested by leaf. */
    public boolean test(Predicate<QFilter> leaf) {
        boolean result = leaf.test(this);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(leaf) : result || nests.get(i).test(leaf);
        }
        return result;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (int i = 0; i < nests.size(); i++) {
            text.append(nestIsAnd.get(i) ? " and (" : " or (").append(nests.get(i)).append(')');
        }
        return text.toString();
    }
}
