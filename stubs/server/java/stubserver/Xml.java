// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Builds the XML replies the app's SAX parsers read: an envelope with ErrorCode and
// ErrorMessage, then the payload, every text escaped. Also the value formats the app parses
// (dates M/d/yyyy, date-times M/d/yyyy h:mm:ss AM, plain decimals, true/false).
package stubserver;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class Xml {

    public static final int OK = 0, LOGIN_ERROR = 100, APPLICATION_ERROR = 200, PARSER_ERROR = 300,
            VALIDATION_ERROR = 400, INVALID_PARAMETER = 500, PASSWORD_EXPIRED = 600, INVALID_LICENCE = 700,
            PERMISSION_ERROR = 800, PASSWORD_EXPIRING = 10000, MISC_LICENCE = 11000, VALIDATION_WARNING = 12000,
            OVERBUDGET_WARNING = 13000, DUPLICATE_WARNING = 14000;

    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final DateTimeFormatter MDY_TIME = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);

    private final StringBuilder body = new StringBuilder();

    public Xml open(String tag) { body.append('<').append(tag).append('>'); return this; }

    public Xml close(String tag) { body.append("</").append(tag).append('>'); return this; }

    /** One element; numbers as plain decimals, booleans as true/false, null as empty. */
    public Xml el(String tag, Object value) {
        body.append('<').append(tag).append('>').append(esc(text(value))).append("</").append(tag).append('>');
        return this;
    }

    /** An ISO date ("2026-11-03") as M/d/yyyy; empty stays empty. */
    public Xml date(String tag, String isoDate) { return el(tag, mdy(isoDate)); }

    /** An ISO date-time ("2026-11-03T14:05:00") as M/d/yyyy h:mm:ss AM; empty stays empty. */
    public Xml dateTime(String tag, String isoDateTime) {
        String v = isoDateTime == null || isoDateTime.isEmpty() ? "" : LocalDateTime.parse(isoDateTime).format(MDY_TIME);
        return el(tag, v);
    }

    /** The whole reply with ErrorCode 0. */
    public String ok() { return reply(OK, ""); }

    /** The whole reply with the given code and message (warnings keep their payload). */
    public String reply(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><ErrorCode>" + code + "</ErrorCode><ErrorMessage>"
                + esc(message) + "</ErrorMessage>" + body + "</Response>";
    }

    public static String error(int code, String message) { return new Xml().reply(code, message); }

    // ---------------------------------------------------------------- formats

    public static String text(Object value) {
        if (value == null) return "";
        if (value instanceof Double || value instanceof Float) return num(((Number) value).doubleValue());
        return value.toString();
    }

    /** 1234.5 -> "1234.5", 100.0 -> "100", never an exponent. */
    public static String num(double d) { return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }

    public static String mdy(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return "";
        return LocalDate.parse(isoDate.length() > 10 ? isoDate.substring(0, 10) : isoDate).format(MDY);
    }

    /** Escapes markup characters and drops characters XML cannot carry. */
    public static String esc(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') out.append(c);
            }
        }
        return out.toString();
    }
}
