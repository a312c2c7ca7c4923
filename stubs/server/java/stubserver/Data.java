// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. This file is its one data model: everything the server knows, loaded at start from
// stubs/server/seed.json (Gson) and held in memory. Changes made by requests last while it runs.
// Dates are ISO text ("2026-11-03", date-times "2026-11-03T14:05:00"); Xml turns them into the
// app's M/d/yyyy form.
package stubserver;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Data {

    /** Object type codes the app sends (objectType / approvableObjectType). */
    public static final int IR = 20003, PO = 26, PAYABLE = 30;

    /** Workflow states of an approvable object. */
    public static final String NONE = "None", IN_PROGRESS = "InProgress", APPROVED = "Approved", REJECTED = "Rejected";

    // ---------------------------------------------------------------- record types

    public static class Row { public int id; }

    /** Anything with a code and a name; lookups answer Code and Description (= name). */
    public static class Item extends Row { public String code = ""; public String name = ""; }

    public static class User extends Item {
        public String password = "";
        public String phone = "", email = "";
        public boolean passwordExpiring;          // Login answers the PasswordExpiringWarning
        public int passwordExpiresInDays;
        public boolean procurementAccess, useMarketplacePOs;
        public boolean batchApproval = true;      // hasBatchApprovalPermission in approval lists
        public boolean addAttachments = true;     // HasAddPermission in AttachmentList
        public boolean icfaUser;                  // IsICFAUser in PurchaseOrderGetReceive
    }

    /** A database the non-cloud endpoint accepts: by credentialName, or by server + name. */
    public static class Database { public String server = "", name = "", platform = "", credentialName = ""; }

    /** A cloud company (the "company ID" the app sends as TenantId; OAuth client_id = companyId + "_payscan"). */
    public static class Tenant { public String companyId = "", name = "", webshare = ""; }

    /** An issued cloud token. expiresAt: epoch seconds, 0 = never. */
    public static class Token { public String accessToken = "", idToken = ""; public int userId; public String companyId = ""; public long expiresAt; }

    public static class Property extends Item { public String address = "", city = "", state = "", zipCode = ""; }

    public static class Vendor extends Item {     // name = company
        public String address1 = "", address2 = "", address3 = "", city = "", state = "", zipCode = "";
        public String officePhone = "", homePhone = "", email = "", contact = "", url = "";
        public String taxId = "", fedName = "", notes = "", checkMemo = "";
        public double taxPercent;
        public String paymentMethod = "", currency = "USD";
        public boolean consolidate, checkMemoFromInvoice, holdPayments, poRequired, noSignature, noDuplicateInvoiceSameDate;
        public double noSignatureAmount;
        public String liabilityExpiration = "", workersCompExpiration = "";
    }

    /** A payee that is not a vendor; type = Tenant, PropertyOwner, Employee, Prospect, Roommate or Customer. */
    public static class Person extends Item { public String type = "", address = "", phone = "", email = ""; }

    /** type = Expense, Income, Asset, Liability, Cash or AP; expenseTypes: names allowed (empty = all). */
    public static class Account extends Item { public String type = ""; public List<String> expenseTypes = new ArrayList<>(); }

    public static class Job extends Item { public int propertyId; }

    public static class Contract extends Item { public int vendorId; public double amount; }

    public static class Unit extends Item { public int propertyId; }

    /** propertyId 0 = any property; icfa = inventory item type. */
    public static class Stock extends Item { public double costPrice; public String trackingType = ""; public int glAccountId; public int propertyId; public boolean icfa; }

    public static class InventoryLocation extends Item { public int propertyId; public String locationType = "", address = ""; }

    /** An attachment type; objectType 0 = any. */
    public static class AttachmentType extends Item { public int objectType; }

    /** flags: the Show... / CanEdit... / Is... switches the edit screens read, by element name. */
    public static class DisplayType extends Item { public int objectType; public boolean isDefault; public Map<String, Boolean> flags = new HashMap<>(); }

    public static class PaymentMethod extends Item { }

    public static class IrBatch extends Item { public String notes = "", date = ""; public boolean open = true; public int createdByUserId; }

    // ---------------------------------------------------------------- workflows

    public static class Workflow extends Item { public int objectType; public List<Step> steps = new ArrayList<>(); }

    /**
     * A workflow step. approverIds may act on an object standing at this step, preferredApproverId
     * is its preferred approver; nextStepIds are the steps offered from here (WorkflowNextSteps).
     * Reaching a completion step approves the object, a rejection step rejects it.
     */
    public static class Step extends Item {
        public List<Integer> approverIds = new ArrayList<>();
        public int preferredApproverId;
        public List<Integer> nextStepIds = new ArrayList<>();
        public boolean notesRequired, completion, rejection;
    }

    /** One line of an object's workflow history. */
    public static class HistoryEntry {
        public int workflowId, stepId;
        public String status = "";
        public int startedByUserId, approvedByUserId;
        public String notes = "", startDate = "", completeDate = "";
    }

    /** Common part of invoice registers, purchase orders and payables. */
    public static class Approvable extends Row {
        public int workflowId;                    // 0 = no workflow attached
        public int currentStepId;
        public String workflowStatus = NONE;      // None, InProgress, Approved, Rejected
        public List<HistoryEntry> history = new ArrayList<>();
        public int createdByUserId;               // for POs: requested by
        public String notes = "";
        public boolean overbudget;
        public String overbudgetNarrative = "";
    }

    // ---------------------------------------------------------------- invoice registers

    public static class InvoiceRegister extends Approvable {
        public String payeeType = "Vendor";
        public int payeeId;
        public int companyId, fundingEntityId, ownerId, batchId, displayTypeId;
        public String controlNumber = "", invoiceNumber = "", invoiceDate = "", dueDate = "", postMonth = "";
        public String expenseType = "", type = "Standard", paymentMethod = "", currency = "USD";
        public int cashAccountId, apAccountId;
        public String fromDate = "", toDate = "";
        public double totalAmount;
        public boolean dataEntered = true, posted;
        public List<Integer> imageIds = new ArrayList<>();
        public List<IrLine> lines = new ArrayList<>();
    }

    public static class IrLine extends Row {
        public int propertyId, accountId;
        public double amount, quantity, unitPrice;
        public String notes = "", notes2 = "", units = "";
        public int poId, jobId, jobCategoryId, contractId, vendor2Id, costCodeId, retentionAccountId;
        public double retentionAmount, tax1, tax2;
    }

    /** A scanned page: Base64 PNG. */
    public static class Image extends Row { public String pageSide = "Front"; public String png = ""; }

    // ---------------------------------------------------------------- purchase orders

    public static class PurchaseOrder extends Approvable {
        public String code = "";
        public int vendorId, displayTypeId, parentPoId;
        public String description = "", orderDate = "", expenseType = "", currency = "USD";
        public String shipToAttn = "", shipToAddr1 = "", shipToAddr2 = "", shipToCity = "", shipToState = "", shipToZipCode = "";
        public String billToAttn = "", billToAddr1 = "", billToAddr2 = "", billToCity = "", billToState = "", billToZipCode = "";
        public String paymentDueDate = "", scheduledDeliveryDate = "", requiredByDate = "", lastReceivedDate = "", closeDate = "";
        public boolean closed, changeOrder;
        public String batchName = "";
        public List<PoLine> lines = new ArrayList<>();

        public double total() { double t = 0; for (PoLine l : lines) t += l.quantity * l.unitPrice; return t; }
    }

    public static class PoLine extends Row {
        public int propertyId, accountId;
        public String description = "";
        public double quantity, unitPrice, quantityReceived, amountPosted, tax1, tax2;
        public String dateReceived = "", partNo = "";
        public boolean closed, icfa;
        public int contractId, jobId, jobCategoryId, costCodeId, stockId, inventoryLocationId, itemTypeId, unitId;
        public String trackingType = "", partialReceiveMethod = "Close", lastModified = "";
    }

    /** Procurement: catalog items a shopping cart can hold, and the carts. */
    public static class CatalogItem extends Item { public int vendorId, accountId; public double unitPrice; }

    public static class CartLine { public int catalogItemId, propertyId; public double quantity; }

    public static class ShoppingCart extends Row {
        public int userId;
        public String expenseType = "";
        public List<CartLine> lines = new ArrayList<>();
        public List<Integer> purchaseOrderIds = new ArrayList<>();
        public String session = "";               // token in the marketplace stand-in page's URL (PoHandlers)
    }

    // ---------------------------------------------------------------- payables

    public static class Payable extends Approvable {
        public String payeeType = "Vendor";
        public int payeeId, irId, ownerId, displayTypeId;
        public String controlNumber = "", batchNumber = "", invoiceNumber = "", invoiceDate = "", dueDate = "", postMonth = "";
        public String expenseType = "", type = "Standard", paymentMethod = "", currency = "USD";
        public int cashAccountId, apAccountId;
        public String docDrawer = "", priority = "";
        public boolean posted;
        public double amountPaid;
        public List<PayableLine> lines = new ArrayList<>();

        public double total() { double t = 0; for (PayableLine l : lines) t += l.amount; return t; }
    }

    public static class PayableLine extends Row { public int propertyId, accountId; public double amount; public String notes = ""; }

    // ---------------------------------------------------------------- attachments, audit, budget

    public static class Attachment extends Row {
        public int objectType, objectId, attachmentTypeId;
        public String fileName = "", description = "", date = "";
        public boolean secure;
        public String data = "";                  // Base64 file content
    }

    public static class AuditRecord extends Row { public int objectType, objectId, userId; public String message = "", date = ""; }

    /** Monthly budget amounts (index 0 = January) of one property, account and book for a year. */
    public static class Budget { public int propertyId, accountId, bookId, year; public double[] amounts = new double[12]; }

    /** An account tree of the budget comparison report: named groups of accounts, in report order. */
    public static class AccountTree extends Item { public List<AccountGroup> groups = new ArrayList<>(); }

    public static class AccountGroup { public String name = ""; public List<Integer> accountIds = new ArrayList<>(); }

    // ---------------------------------------------------------------- the data

    public List<User> users = new ArrayList<>();
    public List<Database> databases = new ArrayList<>();
    public List<Tenant> tenants = new ArrayList<>();
    public List<Token> tokens = new ArrayList<>();
    public List<Property> properties = new ArrayList<>();
    public List<Vendor> vendors = new ArrayList<>();
    public List<Person> persons = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<Item> expenseTypes = new ArrayList<>();
    public List<Item> books = new ArrayList<>();
    public List<AccountTree> accountTrees = new ArrayList<>();
    public List<Job> jobs = new ArrayList<>();
    public List<Item> jobCategories = new ArrayList<>();
    public List<Item> costCodes = new ArrayList<>();
    public List<Contract> contracts = new ArrayList<>();
    public List<Unit> units = new ArrayList<>();
    public List<Stock> stocks = new ArrayList<>();
    public List<InventoryLocation> inventoryLocations = new ArrayList<>();
    public List<Item> companies = new ArrayList<>();
    public List<Item> fundingEntities = new ArrayList<>();
    public List<AttachmentType> attachmentTypes = new ArrayList<>();
    public List<DisplayType> displayTypes = new ArrayList<>();
    public List<PaymentMethod> paymentMethods = new ArrayList<>();
    public List<Workflow> workflows = new ArrayList<>();
    public List<IrBatch> irBatches = new ArrayList<>();
    public List<InvoiceRegister> invoiceRegisters = new ArrayList<>();
    public List<Image> images = new ArrayList<>();
    public List<PurchaseOrder> purchaseOrders = new ArrayList<>();
    public List<CatalogItem> catalog = new ArrayList<>();
    public List<ShoppingCart> carts = new ArrayList<>();
    public List<Payable> payables = new ArrayList<>();
    public List<Attachment> attachments = new ArrayList<>();
    public List<AuditRecord> auditRecords = new ArrayList<>();
    public List<Budget> budgets = new ArrayList<>();

    // ---------------------------------------------------------------- loading

    /** Reads the seed: system property stub.seed, else stubs/server/seed.json, else /stubserver/seed.json on the class path. */
    public static Data load() throws Exception {
        String given = System.getProperty("stub.seed");
        Path file = Path.of(given != null ? given : "stubs/server/seed.json");
        if (given != null || Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(in, Data.class);
            }
        }
        try (InputStream in = Data.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed not found: " + file.toAbsolutePath() + " (set -Dstub.seed=...)");
            }
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
    }

    // ---------------------------------------------------------------- look-ups by id

    public static <T extends Row> T find(List<T> rows, int id) {
        for (T row : rows) {
            if (row.id == id) return row;
        }
        return null;
    }

    public static int nextId(List<? extends Row> rows) {
        int max = 0;
        for (Row row : rows) max = Math.max(max, row.id);
        return max + 1;
    }

    public User user(int id) { return find(users, id); }

    public User userByCode(String code) {
        for (User u : users) {
            if (u.code.equalsIgnoreCase(code)) return u;
        }
        return null;
    }

    public Property property(int id) { return find(properties, id); }

    public Vendor vendor(int id) { return find(vendors, id); }

    public Account account(int id) { return find(accounts, id); }

    public Workflow workflow(int id) { return find(workflows, id); }

    public Tenant tenant(String companyId) {
        for (Tenant t : tenants) {
            if (t.companyId.equalsIgnoreCase(companyId)) return t;
        }
        return null;
    }

    /** The payee of an IR or payable: a vendor, or a person of the given type. */
    public Item payee(String payeeType, int id) {
        if (payeeType == null || payeeType.isEmpty() || payeeType.equalsIgnoreCase("Vendor")) return vendor(id);
        return find(persons, id);
    }

    /** Code (or name) of an item that may be missing, "" if it is. */
    public static String code(Item item) { return item == null ? "" : item.code; }

    public static String name(Item item) { return item == null ? "" : item.name; }

    // ---------------------------------------------------------------- approvables and workflow

    public List<? extends Approvable> approvables(int objectType) {
        switch (objectType) {
            case IR: return invoiceRegisters;
            case PO: return purchaseOrders;
            case PAYABLE: return payables;
            default: return new ArrayList<Approvable>();
        }
    }

    public Approvable approvable(int objectType, int id) { return find(approvables(objectType), id); }

    public Step step(int workflowId, int stepId) {
        Workflow w = workflow(workflowId);
        return w == null ? null : find(w.steps, stepId);
    }

    public Step currentStep(Approvable a) { return step(a.workflowId, a.currentStepId); }

    /** True when the object stands at a workflow step the user approves (preferredOnly: as its preferred approver). */
    public boolean awaits(Approvable a, int userId, boolean preferredOnly) {
        if (!IN_PROGRESS.equals(a.workflowStatus)) return false;
        Step s = currentStep(a);
        if (s == null) return false;
        return preferredOnly ? s.preferredApproverId == userId : s.approverIds.contains(userId);
    }

    /** The objects of one type awaiting the user. */
    public List<Approvable> awaiting(int objectType, int userId, boolean preferredOnly) {
        List<Approvable> out = new ArrayList<>();
        for (Approvable a : approvables(objectType)) {
            if (awaits(a, userId, preferredOnly)) out.add(a);
        }
        return out;
    }

    // ---------------------------------------------------------------- cloud tokens

    public Token issueToken(User user, String companyId, long lifetimeSeconds) {
        Token t = new Token();
        t.accessToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        t.userId = user.id;
        t.companyId = companyId;
        t.expiresAt = System.currentTimeMillis() / 1000 + lifetimeSeconds;
        tokens.add(t);
        return t;
    }

    /** The user a token was issued to, or null when it is unknown or expired. */
    public User userForToken(String accessToken) {
        long now = System.currentTimeMillis() / 1000;
        for (Token t : tokens) {
            if (t.accessToken.equals(accessToken)) {
                return (t.expiresAt != 0 && t.expiresAt <= now) ? null : user(t.userId);
            }
        }
        return null;
    }

    /** Expires every issued token (lets a test reach the app's "session expired" path). */
    public void expireAllTokens() {
        for (Token t : tokens) t.expiresAt = 1;
    }

    // ---------------------------------------------------------------- small rules shared by handlers

    /** Expense types come back from list filters with every "#" sent as "Number". */
    public static boolean sameExpenseType(String stored, String sent) {
        return stored.equalsIgnoreCase(sent) || stored.replace("#", "Number").equalsIgnoreCase(sent);
    }

    /** The first line's property of an IR (what list rows show as its property), or null. */
    public Property firstProperty(InvoiceRegister ir) { return ir.lines.isEmpty() ? null : property(ir.lines.get(0).propertyId); }

    public Property firstProperty(PurchaseOrder po) { return po.lines.isEmpty() ? null : property(po.lines.get(0).propertyId); }

    public Property firstProperty(Payable p) { return p.lines.isEmpty() ? null : property(p.lines.get(0).propertyId); }
}
