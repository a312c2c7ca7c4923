// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. One request as a handler sees it: the form parameters, the signed-in user, the data,
// and helpers to read the parameter formats the app sends and to page a sorted list.
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Request {

    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

    public final String requestType;
    public final Map<String, String> params;
    public final Data data;
    public final Data.User user;      // the signed-in user
    public final boolean cloud;       // came in on a cloud Web API route with a Bearer token

    public Request(String requestType, Map<String, String> params, Data data, Data.User user, boolean cloud) {
        this.requestType = requestType;
        this.params = params;
        this.data = data;
        this.user = user;
        this.cloud = cloud;
    }

    public Xml xml() { return new Xml(); }

    /** A parameter's text; the app leaves out empty values, so missing = "". */
    public String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    public int getInt(String name, int fallback) {
        try { return Integer.parseInt(get(name)); } catch (NumberFormatException e) { return fallback; }
    }

    public double getDouble(String name, double fallback) {
        try { return Double.parseDouble(get(name)); } catch (NumberFormatException e) { return fallback; }
    }

    /** True for "True"/"true". */
    public boolean getBool(String name) { return get(name).equalsIgnoreCase("true"); }

    /** An id list sent as "12^15^20"; missing = empty. */
    public List<Integer> getIds(String name) {
        List<Integer> out = new ArrayList<>();
        for (String part : get(name).split("\\^")) {
            try { out.add(Integer.parseInt(part.trim())); } catch (NumberFormatException e) { /* skip */ }
        }
        return out;
    }

    /** A text list sent as "a^b" (each "#" arrives as "Number"; see Data.sameExpenseType). */
    public List<String> getStrings(String name) {
        List<String> out = new ArrayList<>();
        for (String part : get(name).split("\\^")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    /** A date sent as M/d/yyyy, or null when missing or unreadable. */
    public LocalDate getDate(String name) {
        try { return LocalDate.parse(get(name), MDY); } catch (Exception e) { return null; }
    }

    /** A date sent as M/d/yyyy in the ISO form Data keeps ("2026-11-03"), "" when missing or unreadable. */
    public String getIsoDate(String name) {
        LocalDate d = getDate(name);
        return d == null ? "" : d.toString();
    }

    /** Rows wanted from the top of a list (displayCount, default 25). */
    public int displayCount() { return Math.max(0, getInt("displayCount", 25)); }

    public boolean descending() { return get("sortOrder").equalsIgnoreCase("Descending"); }

    /** Sorts rows by order (reversed for sortOrder=Descending) and returns the first displayCount. */
    public <T> List<T> page(List<T> rows, Comparator<T> order) {
        List<T> sorted = new ArrayList<>(rows);
        sorted.sort(descending() ? order.reversed() : order);
        return new ArrayList<>(sorted.subList(0, Math.min(displayCount(), sorted.size())));
    }

    /** True when the ISO date lies within [from, to] (null bounds are open). */
    public static boolean within(String isoDate, LocalDate from, LocalDate to) {
        if (from == null && to == null) return true;
        if (isoDate == null || isoDate.isEmpty()) return false;
        LocalDate d = LocalDate.parse(isoDate.length() > 10 ? isoDate.substring(0, 10) : isoDate);
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }
}
