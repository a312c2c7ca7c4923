// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. The *Lookup request types behind the app's pick lists: rows of one kind whose code
// or name contains searchText, ordered by code, the first displayCount of them, with
// TotalResultsCount = all matching rows. Each row: Id, Code, Description (+ a few extras).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

final class LookupHandlers {

    private LookupHandlers() { }

    static void register() {
        StubServer.register("PropertyLookup", r -> lookup(r, r.data.properties, "Property", "Properties",
                (x, p) -> x.el("Address", join(p.address, p.city, p.state))));
        StubServer.register("AccountLookup", LookupHandlers::accounts);
        StubServer.register("ApAccountLookup", r -> lookup(r, only(r.data.accounts, a -> a.type.equals("AP")), "Account", "Accounts", null));
        StubServer.register("CashAccountLookup", r -> lookup(r, only(r.data.accounts, a -> a.type.equals("Cash")), "Account", "Accounts", null));
        StubServer.register("PurchaseOrderLookup", LookupHandlers::purchaseOrders);
        StubServer.register("VendorLookup", r -> lookup(r, r.data.vendors, "Vendor", "Vendors",
                (x, v) -> x.el("Address", join(v.address1, v.city, v.state))));
        StubServer.register("UserLookup", r -> lookup(r, r.data.users, "User", "Users", null));
        StubServer.register("JobLookup", r -> lookup(r, r.data.jobs, "Job", "Jobs", null));
        StubServer.register("StockLookup", LookupHandlers::stocks);
        StubServer.register("InvoiceRegisterBatchLookup", r -> lookup(r, only(r.data.irBatches, b -> b.open),
                "InvoiceRegisterBatch", "InvoiceRegisterBatches", null));
        StubServer.register("ContractLookup", r -> lookup(r, r.data.contracts, "Contract", "Contracts", null));
        StubServer.register("ExpenseTypeLookup", r -> lookup(r, r.data.expenseTypes, "ExpenseType", "ExpenseTypes", null));
        StubServer.register("BookLookup", r -> lookup(r, r.data.books, "Book", "Books", null));
        StubServer.register("AccountTreeLookup", r -> lookup(r, r.data.accountTrees, "AccountTree", "AccountTrees", null));
        StubServer.register("JobCategoryLookup", r -> lookup(r, r.data.jobCategories, "JobCategory", "JobCategories", null));
        StubServer.register("CostCodeLookup", r -> lookup(r, r.data.costCodes, "CostCode", "CostCodes", null));
        StubServer.register("WorkflowLookup", r -> lookup(r, only(r.data.workflows, w -> ofType(r, w.objectType)),
                "Workflow", "Workflows", null));
        StubServer.register("DisplayTypeLookup", r -> lookup(r, only(r.data.displayTypes, t -> ofType(r, t.objectType)),
                "DisplayType", "DisplayTypes", null));
        StubServer.register("AttachmentTypeLookup", r -> lookup(r,
                only(r.data.attachmentTypes, t -> t.objectType == 0 || ofType(r, t.objectType)), "AttachmentType", "AttachmentTypes", null));
        StubServer.register("UnitLookup", r -> lookup(r, only(r.data.units, u -> ofProperty(r, u.propertyId)), "Unit", "Units", null));
        StubServer.register("InventoryLocationLookup", r -> lookup(r,
                only(r.data.inventoryLocations, l -> ofProperty(r, l.propertyId)), "InventoryLocation", "InventoryLocations",
                (x, l) -> x.el("LocationType", l.locationType).el("Address", l.address)));
        StubServer.register("PersonLookup", LookupHandlers::persons);
        StubServer.register("TenantLookup", r -> lookup(r, only(r.data.persons, p -> p.type.equals("Tenant")), "Tenant", "Tenants",
                (x, p) -> x.el("Address", p.address)));
        StubServer.register("CompanyLookup", r -> lookup(r, r.data.companies, "Company", "Companies", null));
        StubServer.register("FundingEntityLookup", r -> lookup(r, r.data.fundingEntities, "FundingEntity", "FundingEntities", null));
    }

    /** The common reply: TotalResultsCount, then the container with the first displayCount rows. */
    static <T extends Data.Item> String lookup(Request r, List<T> rows, String itemTag, String containerTag, BiConsumer<Xml, T> extra) {
        String search = r.get("searchText").toLowerCase(Locale.ROOT);
        List<T> found = new ArrayList<>();
        for (T row : rows) {
            if (row.code.toLowerCase(Locale.ROOT).contains(search) || row.name.toLowerCase(Locale.ROOT).contains(search)) found.add(row);
        }
        found.sort(Comparator.comparing((T row) -> row.code, String.CASE_INSENSITIVE_ORDER).thenComparingInt(row -> row.id));
        Xml x = r.xml().el("TotalResultsCount", found.size()).open(containerTag);
        for (T row : found.subList(0, Math.min(r.displayCount(), found.size()))) {
            x.open(itemTag).el("Id", row.id).el("Code", row.code).el("Description", row.name);
            if (extra != null) extra.accept(x, row);
            x.close(itemTag);
        }
        return x.close(containerTag).ok();
    }

    /** Accounts; expenseOnly=True keeps expense accounts; with honorExpenseTypeAccountAccess=True only those open to expenseType. */
    static String accounts(Request r) {
        String expenseType = r.get("expenseType");
        boolean expenseOnly = r.getBool("expenseOnly");
        boolean honor = r.getBool("honorExpenseTypeAccountAccess") && !expenseType.isEmpty();
        return lookup(r, only(r.data.accounts, a -> (!expenseOnly || a.type.equals("Expense"))
                && (!honor || a.expenseTypes.isEmpty() || a.expenseTypes.stream().anyMatch(t -> Data.sameExpenseType(t, expenseType)))),
                "Account", "Accounts", null);
    }

    /** Purchase orders that can still take invoices: not closed, not rejected. Description = vendor and PO description. */
    static String purchaseOrders(Request r) {
        List<Data.Item> rows = new ArrayList<>();
        for (Data.PurchaseOrder po : r.data.purchaseOrders) {
            if (!po.closed && !Data.REJECTED.equals(po.workflowStatus)) {
                Data.Item item = new Data.Item();
                item.id = po.id;
                item.code = po.code;
                item.name = join(Data.name(r.data.vendor(po.vendorId)), po.description);
                rows.add(item);
            }
        }
        return lookup(r, rows, "PurchaseOrder", "PurchaseOrders", null);
    }

    /** Stock items of the property (propertyId, 0 = any); isICFA=True keeps inventory item types. */
    static String stocks(Request r) {
        boolean icfa = r.getBool("isICFA");
        return lookup(r, only(r.data.stocks, s -> (s.propertyId == 0 || ofProperty(r, s.propertyId)) && (!icfa || s.icfa)),
                "Stock", "Stocks", (x, s) -> {
                    Data.Account gl = r.data.account(s.glAccountId);
                    x.el("CostPrice", s.costPrice).el("TrackingType", s.trackingType).el("GLAccountId", s.glAccountId)
                            .el("GLAccountCode", Data.code(gl)).el("GLAccountDescription", Data.name(gl));
                });
    }

    /** Payees of personType: vendors, or the persons of that type. */
    static String persons(Request r) {
        String type = r.get("personType");
        if (type.isEmpty() || type.equalsIgnoreCase("Vendor")) {
            return lookup(r, r.data.vendors, "Person", "Persons",
                    (x, v) -> x.el("Address", join(v.address1, v.city, v.state)).el("PersonType", "Vendor"));
        }
        return lookup(r, only(r.data.persons, p -> p.type.equalsIgnoreCase(type)), "Person", "Persons",
                (x, p) -> x.el("Address", p.address).el("PersonType", p.type));
    }

    // ---------------------------------------------------------------- small helpers

    static <T> List<T> only(List<T> rows, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T row : rows) {
            if (keep.test(row)) out.add(row);
        }
        return out;
    }

    /** objectType parameter missing = any type. */
    private static boolean ofType(Request r, int objectType) {
        int wanted = r.getInt("objectType", 0);
        return wanted == 0 || wanted == objectType;
    }

    /** propertyId parameter missing or 0 = any property. */
    private static boolean ofProperty(Request r, int propertyId) {
        int wanted = r.getInt("propertyId", 0);
        return wanted == 0 || wanted == propertyId;
    }

    private static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.isEmpty()) out.append(out.length() > 0 ? ", " : "").append(p);
        }
        return out.toString();
    }
}
