// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Budget request types, computed from the data:
//  - Budget (approvableId + approvableObjectType): one BudgetDetail per property and account of an
//    invoice register, purchase order or payable, in the document's month (IR/payable post month,
//    PO order date): this document, budget, actual, committed and variance for the month and the
//    year to date, and the annual budget, from the budget book (code "accrual"). Available /
//    variance = budget - actual - committed - this document; a budgeted row whose year-to-date
//    variance is negative is over budget, and so is the document (IsOverbudget; the app marks rows
//    whose "variance" caption shows a minus). Rows without any budget are "Not budgeted".
//  - BudgetComparison (propertyIds, bookIds, accountTreeId, fromMonth/Year..toMonth/Year (0 = January),
//    suppressZero, showAccount): Header, Regular and Total rows per group of the account tree
//    (one block per book when several are chosen) with open PO, invoice and payable amounts of
//    the period, period and year-to-date actual, budget and variance (budget - actual) and the
//    annual budget, summed over the chosen properties.
// Actual = posted payables by post month (cash book: only their paid share); open POs = POs
// neither rejected nor closed by order date (what is left to post); open invoices = entered,
// unposted, unrejected IRs; open payables = unposted payables.
package stubserver;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BudgetHandlers {

    private BudgetHandlers() { }

    static void register() {
        StubServer.register("Budget", BudgetHandlers::budget);
        StubServer.register("BudgetComparison", BudgetHandlers::comparison);
    }

    // ---------------------------------------------------------------- Budget

    /** The budget figures of one property and account of a document. */
    static final class Check {
        Data.Property property;
        Data.Account account;
        YearMonth month;
        boolean budgeted;
        double document, mtdBudget, mtdActual, mtdCommitted, ytdBudget, ytdActual, ytdCommitted, annualBudget;

        double mtdVariance() { return round(mtdBudget - mtdActual - mtdCommitted - document); }

        double ytdVariance() { return round(ytdBudget - ytdActual - ytdCommitted - document); }

        /** Over budget: budgeted, and the year to date (through the document's month) is overspent. */
        boolean over() { return budgeted && ytdVariance() < 0; }
    }

    static String budget(Request r) {
        int type = r.getInt("approvableObjectType", 0);
        Data.Approvable a = r.data.approvable(type, r.getInt("approvableId", 0));
        if (a == null) {
            return Xml.error(Xml.INVALID_PARAMETER, WorkflowHandlers.typeName(type) + " " + r.get("approvableId") + " was not found.");
        }
        List<Check> checks = checks(r.data, type, a);
        boolean over = checks.stream().anyMatch(Check::over);
        Xml x = r.xml().el("IsOverbudget", over ? "True" : "False").el("OverbudgetNarrative", a.overbudgetNarrative)
                .open("BudgetDetails");
        for (Check c : checks) {
            x.open("BudgetDetail").el("EntityName", Data.name(c.property)).el("EntityCode", Data.code(c.property))
                    .el("AccountDescription", Data.name(c.account)).el("AccountCode", Data.code(c.account)).open("Columns");
            String m = c.month.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US) + " " + c.month.getYear();
            column(x, "Month", "Month", m);
            column(x, "DocumentAmount", "This document", money(c.document));
            column(x, "PTDBudget", "MTD budget", money(c.mtdBudget));
            column(x, "PTDActual", "MTD actual", money(c.mtdActual));
            column(x, "PTDCommitted", "MTD committed", money(c.mtdCommitted));
            column(x, "PTDAvailable", "MTD available", money(c.mtdVariance()));
            column(x, "YTDBudget", "YTD budget", money(c.ytdBudget));
            column(x, "YTDActual", "YTD actual", money(c.ytdActual));
            column(x, "YTDCommitted", "YTD committed", money(c.ytdCommitted));
            if (c.budgeted) column(x, "YTDVariance", "YTD variance", money(c.ytdVariance()));
            column(x, "AnnualBudget", "Annual budget", money(c.annualBudget));
            column(x, "Status", "Status", !c.budgeted ? "Not budgeted" : c.over() ? "Over budget" : "Within budget");
            x.close("Columns").close("BudgetDetail");
        }
        return x.close("BudgetDetails").ok();
    }

    /** The document's rows (one per property and account, in line order). */
    static List<Check> checks(Data d, int type, Data.Approvable doc) {
        YearMonth month = month(type, doc);
        YearMonth jan = YearMonth.of(month.getYear(), 1), dec = YearMonth.of(month.getYear(), 12);
        int book = budgetBook(d);
        Map<String, Check> byKey = new LinkedHashMap<>();
        for (Amount l : lines(type, doc)) {
            Check c = byKey.computeIfAbsent(l.propertyId + "/" + l.accountId, k -> {
                Check n = new Check();
                n.property = d.property(l.propertyId);
                n.account = d.account(l.accountId);
                n.month = month;
                n.budgeted = d.budgets.stream().anyMatch(b -> b.propertyId == l.propertyId && b.accountId == l.accountId
                        && b.bookId == book && b.year == month.getYear());
                n.mtdBudget = budget(d, l.propertyId, l.accountId, book, month, month);
                n.mtdActual = actual(d, l.propertyId, l.accountId, book, month, month, type, doc.id);
                n.mtdCommitted = committed(d, l.propertyId, l.accountId, month, month, type, doc.id);
                n.ytdBudget = budget(d, l.propertyId, l.accountId, book, jan, month);
                n.ytdActual = actual(d, l.propertyId, l.accountId, book, jan, month, type, doc.id);
                n.ytdCommitted = committed(d, l.propertyId, l.accountId, jan, month, type, doc.id);
                n.annualBudget = budget(d, l.propertyId, l.accountId, book, jan, dec);
                return n;
            });
            c.document = round(c.document + l.amount);
        }
        return new ArrayList<>(byKey.values());
    }

    /** "park / 5100 (Dec 2026): 250.00 over" for each over-budget row of the document; empty when within budget. */
    static List<String> overbudget(Data d, int type, Data.Approvable doc) {
        List<String> out = new ArrayList<>();
        for (Check c : checks(d, type, doc)) {
            if (!c.over()) continue;
            double by = -c.ytdVariance();
            out.add(Data.code(c.property) + " / " + Data.code(c.account) + " ("
                    + c.month.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US) + " " + c.month.getYear()
                    + "): " + money(by) + " over");
        }
        return out;
    }

    private static void column(Xml x, String name, String caption, String value) {
        x.open("Column").el("DataColumnName", name).el("Caption", caption).el("Value", value).close("Column");
    }

    // ---------------------------------------------------------------- BudgetComparison

    /** One report line's amounts. */
    static final class Figures {
        double po, invoice, payable, ptdActual, ptdBudget, ytdActual, ytdBudget, annual;

        void add(Figures f) {
            po += f.po; invoice += f.invoice; payable += f.payable; ptdActual += f.ptdActual; ptdBudget += f.ptdBudget;
            ytdActual += f.ytdActual; ytdBudget += f.ytdBudget; annual += f.annual;
        }

        boolean zero() {
            return Math.abs(po) + Math.abs(invoice) + Math.abs(payable) + Math.abs(ptdActual) + Math.abs(ptdBudget)
                    + Math.abs(ytdActual) + Math.abs(ytdBudget) + Math.abs(annual) < 0.005;
        }
    }

    static String comparison(Request r) {
        Data d = r.data;
        List<Integer> propertyIds = r.getIds("propertyIds"), bookIds = r.getIds("bookIds");
        if (propertyIds.isEmpty() || bookIds.isEmpty()) {
            return Xml.error(Xml.INVALID_PARAMETER, "Choose at least one property and one book.");
        }
        for (int id : propertyIds) {
            if (d.property(id) == null) return Xml.error(Xml.INVALID_PARAMETER, "Property " + id + " was not found.");
        }
        for (int id : bookIds) {
            if (Data.find(d.books, id) == null) return Xml.error(Xml.INVALID_PARAMETER, "Book " + id + " was not found.");
        }
        Data.AccountTree tree = Data.find(d.accountTrees, r.getInt("accountTreeId", 0));
        if (tree == null) return Xml.error(Xml.INVALID_PARAMETER, "Choose an account tree.");
        // The app sends Calendar.MONTH as it is: 0 = January.
        int fm = r.getInt("fromMonth", -1) + 1, fy = r.getInt("fromYear", 0), tm = r.getInt("toMonth", -1) + 1, ty = r.getInt("toYear", 0);
        if (fm < 1 || fm > 12 || tm < 1 || tm > 12 || fy < 1 || ty < 1) {
            return Xml.error(Xml.INVALID_PARAMETER, "Choose the months from and to.");
        }
        YearMonth from = YearMonth.of(fy, fm), to = YearMonth.of(ty, tm);
        if (from.isAfter(to)) return Xml.error(Xml.INVALID_PARAMETER, "The month from is after the month to.");
        YearMonth jan = YearMonth.of(ty, 1), dec = YearMonth.of(ty, 12);
        boolean suppressZero = r.getBool("suppressZero"), showAccount = r.getBool("showAccount");

        Xml x = r.xml().open("Rows");
        int base = bookIds.size() > 1 ? 2 : 0;
        for (int bookId : bookIds) {
            Data.Item book = Data.find(d.books, bookId);
            if (bookIds.size() > 1) row(x, "Header", book.name + " book", 0, true, "", new Figures());
            Figures grand = new Figures();
            for (Data.AccountGroup group : groups(d, tree)) {
                List<Data.Account> accounts = new ArrayList<>();
                List<Figures> figures = new ArrayList<>();
                for (int accountId : group.accountIds) {
                    Data.Account account = d.account(accountId);
                    if (account == null) continue;
                    Figures f = new Figures();
                    for (int p : propertyIds) {
                        Figures one = new Figures();
                        one.po = openPos(d, p, accountId, from, to, 0, 0);
                        one.invoice = openInvoices(d, p, accountId, from, to, 0, 0);
                        one.payable = openPayables(d, p, accountId, from, to, 0, 0);
                        one.ptdActual = actual(d, p, accountId, bookId, from, to, 0, 0);
                        one.ptdBudget = budget(d, p, accountId, bookId, from, to);
                        one.ytdActual = actual(d, p, accountId, bookId, jan, to, 0, 0);
                        one.ytdBudget = budget(d, p, accountId, bookId, jan, to);
                        one.annual = budget(d, p, accountId, bookId, jan, dec);
                        f.add(one);
                    }
                    if (suppressZero && f.zero()) continue;
                    accounts.add(account);
                    figures.add(f);
                }
                if (suppressZero && accounts.isEmpty()) continue;
                row(x, "Header", group.name, base, true, "", new Figures());
                Figures total = new Figures();
                for (int i = 0; i < accounts.size(); i++) {
                    row(x, "Regular", accounts.get(i).name, base + 4, false, showAccount ? accounts.get(i).code : "", figures.get(i));
                    total.add(figures.get(i));
                }
                row(x, "Total", "Total " + group.name, base, true, "", total);
                grand.add(total);
            }
            row(x, "Total", "Total " + tree.name + (bookIds.size() > 1 ? " (" + book.name + ")" : ""), 0, true, "", grand);
        }
        return x.close("Rows").ok();
    }

    private static void row(Xml x, String type, String name, int indent, boolean bold, String account, Figures f) {
        x.open("Row").el("RowType", type).el("RowName", name).el("RowIndent", indent).el("BoldFont", bold).el("Account", account)
                .el("POAmount", round(f.po)).el("InvoiceAmount", round(f.invoice)).el("PayableAmount", round(f.payable))
                .el("PTDActual", round(f.ptdActual)).el("PTDBudget", round(f.ptdBudget)).el("PTDVariance", round(f.ptdBudget - f.ptdActual))
                .el("YTDActual", round(f.ytdActual)).el("YTDBudget", round(f.ytdBudget)).el("YTDVariance", round(f.ytdBudget - f.ytdActual))
                .el("AnnualBudget", round(f.annual)).close("Row");
    }

    /** The tree's groups; a tree without any: one group per account type, in account order. */
    private static List<Data.AccountGroup> groups(Data d, Data.AccountTree tree) {
        if (!tree.groups.isEmpty()) return tree.groups;
        Map<String, Data.AccountGroup> byType = new LinkedHashMap<>();
        for (Data.Account a : d.accounts) {
            Data.AccountGroup g = byType.computeIfAbsent(a.type, t -> {
                Data.AccountGroup n = new Data.AccountGroup();
                n.name = t;
                return n;
            });
            g.accountIds.add(a.id);
        }
        return new ArrayList<>(byType.values());
    }

    // ---------------------------------------------------------------- figures from the data

    /** One property/account amount of a document. */
    static final class Amount {
        final int propertyId, accountId;
        final double amount;

        Amount(int propertyId, int accountId, double amount) {
            this.propertyId = propertyId;
            this.accountId = accountId;
            this.amount = amount;
        }
    }

    /** What a document puts on each property and account (a PO: what is left to post of each line). */
    static List<Amount> lines(int type, Data.Approvable doc) {
        List<Amount> out = new ArrayList<>();
        if (doc instanceof Data.InvoiceRegister) {
            for (Data.IrLine l : ((Data.InvoiceRegister) doc).lines) {
                out.add(new Amount(l.propertyId, l.accountId, l.amount != 0 ? l.amount : l.quantity * l.unitPrice));
            }
        } else if (doc instanceof Data.PurchaseOrder) {
            for (Data.PoLine l : ((Data.PurchaseOrder) doc).lines) out.add(new Amount(l.propertyId, l.accountId, poLineOpen(l)));
        } else if (doc instanceof Data.Payable) {
            for (Data.PayableLine l : ((Data.Payable) doc).lines) out.add(new Amount(l.propertyId, l.accountId, l.amount));
        }
        return out;
    }

    /** What a PO line still commits: its ordered (closed: received) amount less what was posted. */
    static double poLineOpen(Data.PoLine l) {
        return Math.max(0, (l.closed ? l.quantityReceived : l.quantity) * l.unitPrice - l.amountPosted);
    }

    /** The month a document falls in: IR and payable post month (else invoice date), PO order date; else this month. */
    static YearMonth month(int type, Data.Approvable doc) {
        String iso = "";
        if (doc instanceof Data.InvoiceRegister) {
            Data.InvoiceRegister ir = (Data.InvoiceRegister) doc;
            iso = ir.postMonth.isEmpty() ? ir.invoiceDate : ir.postMonth;
        } else if (doc instanceof Data.PurchaseOrder) {
            iso = ((Data.PurchaseOrder) doc).orderDate;
        } else if (doc instanceof Data.Payable) {
            Data.Payable p = (Data.Payable) doc;
            iso = p.postMonth.isEmpty() ? p.invoiceDate : p.postMonth;
        }
        return iso == null || iso.isEmpty() ? YearMonth.now() : YearMonth.from(LocalDate.parse(iso.substring(0, 10)));
    }

    private static boolean in(YearMonth m, YearMonth from, YearMonth to) { return !m.isBefore(from) && !m.isAfter(to); }

    /** The book the Budget request checks against: the one coded "accrual", else the first. */
    static int budgetBook(Data d) {
        for (Data.Item b : d.books) {
            if (b.code.equalsIgnoreCase("accrual")) return b.id;
        }
        return d.books.isEmpty() ? 0 : d.books.get(0).id;
    }

    static double budget(Data d, int propertyId, int accountId, int bookId, YearMonth from, YearMonth to) {
        double sum = 0;
        for (Data.Budget b : d.budgets) {
            if (b.propertyId != propertyId || b.accountId != accountId || b.bookId != bookId) continue;
            for (int m = 1; m <= 12; m++) {
                if (in(YearMonth.of(b.year, m), from, to) && b.amounts != null && b.amounts.length >= m) sum += b.amounts[m - 1];
            }
        }
        return round(sum);
    }

    /** Posted payables by post month; in the cash book only their paid share. Leaves out one document (type, id). */
    static double actual(Data d, int propertyId, int accountId, int bookId, YearMonth from, YearMonth to, int exType, int exId) {
        Data.Item book = Data.find(d.books, bookId);
        boolean cash = book != null && book.code.equalsIgnoreCase("cash");
        double sum = 0;
        for (Data.Payable p : d.payables) {
            if (!p.posted || (exType == Data.PAYABLE && exId == p.id) || (exType == Data.IR && exId != 0 && p.irId == exId)
                    || !in(month(Data.PAYABLE, p), from, to)) continue;
            double share = cash ? (p.total() == 0 ? 0 : Math.min(1, p.amountPaid / p.total())) : 1;
            for (Data.PayableLine l : p.lines) {
                if (l.propertyId == propertyId && l.accountId == accountId) sum += l.amount * share;
            }
        }
        return round(sum);
    }

    /** Open POs + open invoices + open payables, leaving out one document. */
    static double committed(Data d, int propertyId, int accountId, YearMonth from, YearMonth to, int exType, int exId) {
        return round(openPos(d, propertyId, accountId, from, to, exType, exId) + openInvoices(d, propertyId, accountId, from, to, exType, exId)
                + openPayables(d, propertyId, accountId, from, to, exType, exId));
    }

    static double openPos(Data d, int propertyId, int accountId, YearMonth from, YearMonth to, int exType, int exId) {
        double sum = 0;
        for (Data.PurchaseOrder po : d.purchaseOrders) {
            if (po.closed || Data.REJECTED.equals(po.workflowStatus) || (exType == Data.PO && exId == po.id)
                    || !in(month(Data.PO, po), from, to)) continue;
            for (Data.PoLine l : po.lines) {
                if (l.propertyId == propertyId && l.accountId == accountId) sum += poLineOpen(l);
            }
        }
        return round(sum);
    }

    static double openInvoices(Data d, int propertyId, int accountId, YearMonth from, YearMonth to, int exType, int exId) {
        double sum = 0;
        for (Data.InvoiceRegister ir : d.invoiceRegisters) {
            if (!ir.dataEntered || ir.posted || Data.REJECTED.equals(ir.workflowStatus) || (exType == Data.IR && exId == ir.id)
                    || !in(month(Data.IR, ir), from, to)) continue;
            for (Amount a : lines(Data.IR, ir)) {
                if (a.propertyId == propertyId && a.accountId == accountId) sum += a.amount;
            }
        }
        return round(sum);
    }

    static double openPayables(Data d, int propertyId, int accountId, YearMonth from, YearMonth to, int exType, int exId) {
        double sum = 0;
        for (Data.Payable p : d.payables) {
            if (p.posted || (exType == Data.PAYABLE && exId == p.id) || !in(month(Data.PAYABLE, p), from, to)) continue;
            for (Data.PayableLine l : p.lines) {
                if (l.propertyId == propertyId && l.accountId == accountId) sum += l.amount;
            }
        }
        return round(sum);
    }

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    static String money(double v) { return String.format(Locale.US, "%,.2f", round(v) == 0 ? 0.0 : round(v)); }
}
