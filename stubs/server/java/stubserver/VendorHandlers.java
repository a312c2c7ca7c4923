// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Vendors: the search (text criteria match anywhere in the field, ignoring case;
// insurance expiry ranges; minimum tax percent; sortBy Code or Company), one vendor's profile, its
// ledger and its monthly spending. A vendor's invoices are its payables (payee type Vendor):
// the ledger lists them newest first (displayType Unpaid: those not fully paid), the monthly
// spending sums their totals per invoice month over the range asked (1-based months), every
// month of the range present, empty months as 0.
package stubserver;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class VendorHandlers {

    /** Longest monthly spending range answered. */
    private static final int MAX_MONTHS = 120;

    private VendorHandlers() { }

    static void register() {
        StubServer.register("VendorSearch", VendorHandlers::search);
        StubServer.register("Vendor", VendorHandlers::vendor);
        StubServer.register("VendorLedger", VendorHandlers::ledger);
        StubServer.register("VendorMonthlySpending", VendorHandlers::spending);
    }

    static String search(Request r) {
        String code = lower(r, "code"), company = lower(r, "company"), address = lower(r, "address"), phone = lower(r, "phone");
        String taxId = lower(r, "taxId"), fedName = lower(r, "fedName"), notes = lower(r, "notes");
        LocalDate liabilityFrom = r.getDate("liabilityExpirationFrom"), liabilityTo = r.getDate("liabilityExpirationTo");
        LocalDate compFrom = r.getDate("workersCompExpirationFrom"), compTo = r.getDate("workersCompExpirationTo");
        double minTax = r.getDouble("minTaxPercent", 0);

        List<Data.Vendor> rows = new ArrayList<>();
        for (Data.Vendor v : r.data.vendors) {
            boolean ok = contains(v.code, code) && contains(v.name, company)
                    && contains(String.join(" ", v.address1, v.address2, v.address3, v.city, v.state, v.zipCode), address)
                    && (phone.isEmpty() || samePhone(v.officePhone, phone) || samePhone(v.homePhone, phone))
                    && contains(v.taxId, taxId) && contains(v.fedName, fedName) && contains(v.notes, notes)
                    && Request.within(v.liabilityExpiration, liabilityFrom, liabilityTo)
                    && Request.within(v.workersCompExpiration, compFrom, compTo)
                    && v.taxPercent >= minTax;
            if (ok) rows.add(v);
        }
        Comparator<Data.Vendor> order = r.get("sortBy").equals("Company")
                ? Comparator.comparing((Data.Vendor v) -> v.name, String.CASE_INSENSITIVE_ORDER)
                : Comparator.comparing((Data.Vendor v) -> v.code, String.CASE_INSENSITIVE_ORDER);
        Xml x = r.xml().el("TotalResultsCount", rows.size()).open("Vendors");
        for (Data.Vendor v : r.page(rows, order.thenComparingInt(v -> v.id))) {
            x.open("Vendor").el("Id", v.id).el("Code", v.code).el("Company", v.name)
                    .el("Address1", v.address1).el("Address2", v.address2).el("Address3", v.address3)
                    .el("City", v.city).el("State", v.state).el("ZipCode", v.zipCode)
                    .date("LiabilityExpiration", v.liabilityExpiration).date("WorkersCompExpiration", v.workersCompExpiration)
                    .el("OfficePhone", v.officePhone).el("Email", v.email).el("Contact", v.contact)
                    .close("Vendor");
        }
        return x.close("Vendors").ok();
    }

    static String vendor(Request r) {
        Data.Vendor v = r.data.vendor(r.getInt("vendorId", 0));
        if (v == null) return notFound(r);
        return r.xml().open("Vendor")
                .el("VendorCode", v.code).el("VendorCompany", v.name)
                .el("Address1", v.address1).el("Address2", v.address2).el("Address3", v.address3)
                .el("City", v.city).el("State", v.state).el("ZipCode", v.zipCode)
                .el("OfficePhone", v.officePhone).el("HomePhone", v.homePhone).el("Email", v.email).el("Contact", v.contact)
                .el("URL", v.url).el("PaymentMethod", v.paymentMethod)
                .el("Consolidate", v.consolidate).el("CheckMemoFromInvoice", v.checkMemoFromInvoice)
                .el("HoldPayments", v.holdPayments).el("PORequired", v.poRequired).el("NoSignature", v.noSignature)
                .el("NoSignatureAmount", v.noSignatureAmount).el("Currency", v.currency)
                .el("NoDuplicateInvoiceSameDate", v.noDuplicateInvoiceSameDate).el("CheckMemo", v.checkMemo).el("Notes", v.notes)
                .date("LiabilityExpiration", v.liabilityExpiration).date("WorkersCompExpiration", v.workersCompExpiration)
                .close("Vendor").ok();
    }

    /** The vendor's invoices (payables), newest first; displayType=Unpaid keeps those with something left to pay. */
    static String ledger(Request r) {
        Data.Vendor v = r.data.vendor(r.getInt("vendorId", 0));
        if (v == null) return notFound(r);
        boolean unpaidOnly = r.get("displayType").equalsIgnoreCase("Unpaid");
        List<Data.Payable> rows = new ArrayList<>();
        for (Data.Payable p : invoices(r.data, v)) {
            if (!unpaidOnly || unpaid(p) >= 0.005) rows.add(p);
        }
        rows.sort(Comparator.comparing((Data.Payable p) -> p.invoiceDate).thenComparingInt(p -> p.id).reversed());
        Xml x = r.xml().el("TotalResultsCount", rows.size());
        for (Data.Payable p : rows.subList(0, Math.min(r.displayCount(), rows.size()))) {
            String description = !p.notes.isEmpty() ? p.notes : p.lines.isEmpty() ? "" : p.lines.get(0).notes;
            x.open("Invoice").el("TranNumber", p.controlNumber).date("InvoiceDate", p.invoiceDate).el("InvoiceNumber", p.invoiceNumber)
                    .el("TotalAmount", p.total()).el("UnpaidAmount", unpaid(p)).el("TranCurrency", p.currency)
                    .el("Description", description).el("TranId", p.id)
                    .close("Invoice");
        }
        return x.ok();
    }

    /** Totals of the vendor's invoices per invoice month from fromMonth/fromYear to toMonth/toYear (default: the last 12 months). */
    static String spending(Request r) {
        Data.Vendor v = r.data.vendor(r.getInt("vendorId", 0));
        if (v == null) return notFound(r);
        YearMonth to = month(r, "to"), from = month(r, "from");
        if (to == null) to = from != null ? from.plusMonths(11) : YearMonth.now();
        if (from == null) from = to.minusMonths(11);
        if (from.isAfter(to)) {
            return Xml.error(Xml.INVALID_PARAMETER, "The start month " + from.getMonthValue() + "/" + from.getYear()
                    + " is after the end month " + to.getMonthValue() + "/" + to.getYear() + ".");
        }
        if (from.plusMonths(MAX_MONTHS - 1).isBefore(to)) {
            return Xml.error(Xml.INVALID_PARAMETER, "Choose at most " + MAX_MONTHS + " months.");
        }
        List<Data.Payable> invoices = invoices(r.data, v);
        Xml x = r.xml().el("TranCurrency", v.currency).open("MonthlyTotals");
        for (YearMonth m = from; !m.isAfter(to); m = m.plusMonths(1)) {
            double total = 0;
            for (Data.Payable p : invoices) {
                if (p.invoiceDate.startsWith(m.toString())) total += p.total();
            }
            x.open("MonthlyTotal").el("Year", m.getYear()).el("Month", m.getMonthValue()).el("Value", Math.round(total * 100) / 100.0)
                    .close("MonthlyTotal");
        }
        return x.close("MonthlyTotals").ok();
    }

    // ---------------------------------------------------------------- helpers

    static List<Data.Payable> invoices(Data d, Data.Vendor v) {
        List<Data.Payable> out = new ArrayList<>();
        for (Data.Payable p : d.payables) {
            if (IrHandlers.isVendor(p.payeeType) && p.payeeId == v.id) out.add(p);
        }
        return out;
    }

    static double unpaid(Data.Payable p) { return Math.round((p.total() - p.amountPaid) * 100) / 100.0; }

    /** prefix + "Month" (1-12) and prefix + "Year", or null when missing or out of range. */
    private static YearMonth month(Request r, String prefix) {
        int m = r.getInt(prefix + "Month", 0), y = r.getInt(prefix + "Year", 0);
        return m >= 1 && m <= 12 && y > 0 ? YearMonth.of(y, m) : null;
    }

    private static String notFound(Request r) {
        return Xml.error(Xml.INVALID_PARAMETER, "Vendor " + r.get("vendorId") + " was not found.");
    }

    private static String lower(Request r, String name) { return r.get(name).toLowerCase(Locale.ROOT); }

    private static boolean contains(String text, String wanted) {
        return wanted.isEmpty() || (text != null && text.toLowerCase(Locale.ROOT).contains(wanted));
    }

    /** Phone numbers compare by their digits when the search has any ("5550111" finds "555-0111"). */
    private static boolean samePhone(String phone, String wanted) {
        String digits = wanted.replaceAll("\\D", "");
        if (digits.isEmpty()) return contains(phone, wanted);
        return phone != null && phone.replaceAll("\\D", "").contains(digits);
    }
}
