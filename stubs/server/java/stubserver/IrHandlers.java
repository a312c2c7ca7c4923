// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Invoice registers (object type 20003): the approval lists (all, or where the user is
// the preferred approver), the search, one IR with its lines, its page images and thumbnails
// scaled to the size asked, validation against the rules below, the edit screen's info, saving
// a new or changed IR with its lines (validation warning 12000 and over-budget warning 13000 until
// the app resends with the override flags), and new IR batches.
//
// Rules (Validate answers all of them; EditCreate refuses the hard ones with 400 and warns with
// 12000 about the soft ones): payee, invoice number and date, due date (not before the invoice
// date), post month, expense type, payment method, cash and AP account set; at least one line,
// each with a property and an account open to the expense type; the lines add up to the total;
// from/to dates when the display type requires them; a PO on every line when the vendor requires
// one; vendor not on hold and insured on the invoice date; no other IR of the payee with the same
// invoice number. Over budget: as the Budget request reckons it (BudgetHandlers.overbudget, the
// IR as it would be saved).
//
// Post months in the search arrive as the app sends them: month 0-11 (Calendar.MONTH), year 0 =
// no bound.
package stubserver;

import com.google.gson.Gson;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

final class IrHandlers {

    /** The display-type switches the edit screen reads, in the app's order. */
    static final String[] DISPLAY_FLAGS = {"ShowCompany", "ShowFundingEntity", "ShowContract", "CanEditContract", "ShowJob",
            "CanEditJob", "ShowCategory", "CanEditCategory", "ShowCostCode", "CanEditCostCode", "ShowRetention", "CanEditRetention",
            "CanEditEntity", "ShowQuantityOrdered", "ShowUnitPrice", "CanEditAmount", "CanEditAccount", "ShowTax1", "ShowTax2",
            "CanEditTax1", "CanEditTax2", "ShowGrossAmount", "ShowNotes2", "ShowUnits", "Show2ndVendor", "CanEdit2ndVendor",
            "ShowPrepaid", "ShowFromToDate", "IsFromToDateRequired"};

    /** Largest side an image reply may have. */
    private static final int MAX_SIDE = 4096;

    private IrHandlers() { }

    static void register() {
        StubServer.register("InvoiceRegisterList", IrHandlers::list);
        StubServer.register("InvoiceRegisterSearch", IrHandlers::search);
        StubServer.register("InvoiceRegister", IrHandlers::invoiceRegister);
        StubServer.register("InvoiceRegisterThumbnail", r -> image(r, "ThumbnailData", "imageWidth", "imageHeight"));
        StubServer.register("InvoiceRegisterImage", r -> image(r, "ImageData", "desireWidth", "desireHeight"));
        StubServer.register("InvoiceRegisterValidate", IrHandlers::validate);
        StubServer.register("InvoiceRegisterEditInfo", IrHandlers::editInfo);
        StubServer.register("InvoiceRegisterEditCreate", IrHandlers::editCreate);
        StubServer.register("InvoiceRegisterBatchCreate", IrHandlers::batchCreate);
    }

    // ---------------------------------------------------------------- lists

    /** IRs awaiting the user (preferredApproverOnly=true: as the step's preferred approver). */
    static String list(Request r) {
        List<Data.InvoiceRegister> rows = new ArrayList<>();
        for (Data.Approvable a : r.data.awaiting(Data.IR, r.user.id, r.getBool("preferredApproverOnly"))) {
            rows.add((Data.InvoiceRegister) a);
        }
        Xml x = r.xml().el("hasBatchApprovalPermission", r.user.batchApproval);
        ListItems.irList(x, r, rows);
        return x.ok();
    }

    static String search(Request r) {
        List<Integer> batchIds = r.getIds("batchIds"), propertyIds = r.getIds("propertyIds"), vendorIds = r.getIds("vendorIds");
        List<Integer> poIds = r.getIds("purchaseOrderIds"), accountIds = r.getIds("accountIds"), jobIds = r.getIds("jobIds");
        List<Integer> contractIds = r.getIds("contractIds"), userIds = r.getIds("createdByUserIds");
        List<String> expenseTypes = r.getStrings("expenseTypes");
        String invoiceNumber = r.get("invoiceNumber").toLowerCase(Locale.ROOT);
        List<String> controlNumbers = tokens(r.get("controlNumbers"));
        String batchText = r.get("batchDescription").toLowerCase(Locale.ROOT);
        String status = r.get("invoiceStatus");
        LocalDate postFrom = postMonthBound(r, "postMonthFrom", false), postTo = postMonthBound(r, "postMonthTo", true);
        LocalDate dateFrom = r.getDate("invoiceDateFrom"), dateTo = r.getDate("invoiceDateTo");

        List<Data.InvoiceRegister> rows = new ArrayList<>();
        for (Data.InvoiceRegister ir : r.data.invoiceRegisters) {
            Data.IrBatch batch = Data.find(r.data.irBatches, ir.batchId);
            boolean ok = (batchIds.isEmpty() || batchIds.contains(ir.batchId))
                    && (propertyIds.isEmpty() || anyLine(ir, l -> propertyIds.contains(l.propertyId)))
                    && (vendorIds.isEmpty() || (isVendor(ir.payeeType) && vendorIds.contains(ir.payeeId)))
                    && (poIds.isEmpty() || anyLine(ir, l -> poIds.contains(l.poId)))
                    && (expenseTypes.isEmpty() || expenseTypes.stream().anyMatch(t -> Data.sameExpenseType(ir.expenseType, t)))
                    && (invoiceNumber.isEmpty() || ir.invoiceNumber.toLowerCase(Locale.ROOT).contains(invoiceNumber))
                    && (controlNumbers.isEmpty() || controlNumbers.stream().anyMatch(c -> ir.controlNumber.toLowerCase(Locale.ROOT).contains(c)))
                    && (accountIds.isEmpty() || anyLine(ir, l -> accountIds.contains(l.accountId)))
                    && (jobIds.isEmpty() || anyLine(ir, l -> jobIds.contains(l.jobId)))
                    && (contractIds.isEmpty() || anyLine(ir, l -> contractIds.contains(l.contractId)))
                    && (userIds.isEmpty() || userIds.contains(ir.createdByUserId))
                    && Request.within(ir.postMonth, postFrom, postTo)
                    && Request.within(ir.invoiceDate, dateFrom, dateTo)
                    && (batchText.isEmpty() || (batch != null && (batch.name + " " + batch.code + " " + batch.notes)
                            .toLowerCase(Locale.ROOT).contains(batchText)))
                    && (status.isEmpty() || hasStatus(ir, status))
                    && (!r.getBool("openBatches") || (batch != null && batch.open))
                    && (!r.getBool("approved") || Data.APPROVED.equals(ir.workflowStatus))
                    && (!r.getBool("noDataEntered") || !ir.dataEntered)
                    && (!r.getBool("rejected") || Data.REJECTED.equals(ir.workflowStatus))
                    && (!r.getBool("approvalOnly") || r.data.awaits(ir, r.user.id, false));
            if (ok) rows.add(ir);
        }
        Xml x = r.xml().el("hasBatchApprovalPermission", r.user.batchApproval);
        ListItems.irList(x, r, rows);
        return x.ok();
    }

    /** First (or, with end, last) day of the post month bound; month 0-11, year 0 = none. */
    static LocalDate postMonthBound(Request r, String prefix, boolean end) {
        int year = r.getInt(prefix + "Year", 0), month = r.getInt(prefix + "Month", 0);
        if (year <= 0 || month < 0 || month > 11) return null;
        YearMonth ym = YearMonth.of(year, month + 1);
        return end ? ym.atEndOfMonth() : ym.atDay(1);
    }

    /** The statuses the search screen offers: Ready, Keyed, Workflow, Approved, Posted, Matched. */
    static boolean hasStatus(Data.InvoiceRegister ir, String status) {
        if (status.equalsIgnoreCase("Matched")) return anyLine(ir, l -> l.poId != 0);
        return invoiceStatus(ir).equalsIgnoreCase(status);
    }

    /** What the IR screen shows as its status (Posted disables next step and validate there). */
    static String invoiceStatus(Data.InvoiceRegister ir) {
        if (ir.posted) return "Posted";
        if (!ir.dataEntered) return "Ready";
        switch (ir.workflowStatus) {
            case Data.APPROVED: return "Approved";
            case Data.IN_PROGRESS: return "Workflow";
            case Data.REJECTED: return "Rejected";
            default: return anyLine(ir, l -> l.poId != 0) ? "Matched" : "Keyed";
        }
    }

    static String workflowStatusText(String status) { return Data.IN_PROGRESS.equals(status) ? "In Progress" : status; }

    // ---------------------------------------------------------------- one IR

    static String invoiceRegister(Request r) {
        Data.InvoiceRegister ir = Data.find(r.data.invoiceRegisters, r.getInt("invoiceRegisterId", 0));
        if (ir == null) return notFound(r, "invoiceRegisterId");
        Data d = r.data;
        Data.DisplayType dt = displayType(d, ir.displayTypeId);
        Data.Item payee = d.payee(ir.payeeType, ir.payeeId);
        Data.Item company = Data.find(d.companies, ir.companyId), fund = Data.find(d.fundingEntities, ir.fundingEntityId);
        Data.Person owner = Data.find(d.persons, ir.ownerId);
        Data.User creator = d.user(ir.createdByUserId);
        Data.Workflow wf = d.workflow(ir.workflowId);
        Data.Step step = d.currentStep(ir);
        Data.Account cash = d.account(ir.cashAccountId), ap = d.account(ir.apAccountId);
        Address a = address(payee);

        Xml x = r.xml();
        x.el("IRId", ir.id).el("ShowCompany", flag(dt, "ShowCompany"))
                .el("CompanyId", ir.companyId).el("CompanyCode", Data.code(company)).el("CompanyDescription", Data.name(company))
                .el("ShowFundingEntity", flag(dt, "ShowFundingEntity")).el("FundingEntityId", ir.fundingEntityId)
                .el("FundingEntityCode", Data.code(fund)).el("FundingEntityDescription", Data.name(fund))
                .el("PayeeType", payeeType(ir.payeeType)).el("VendorId", ir.payeeId).el("VendorName", Data.name(payee))
                .el("VendorAddress1", a.line1).el("VendorAddress2", a.line2).el("VendorAddress3", a.line3).el("VendorCity", a.city)
                .el("VendorState", a.state).el("VendorZipCode", a.zip).el("VendorOfficePhone", a.phone).el("VendorEmail", a.email)
                .el("TotalAmount", ir.totalAmount).el("TranCurrency", ir.currency).el("InvoiceNumber", ir.invoiceNumber)
                .date("InvoiceDate", ir.invoiceDate).date("DueDate", ir.dueDate).el("ExpenseType", ir.expenseType)
                .el("IsValid", problems(d, ir).isEmpty() ? "True" : "False")
                .el("CreatedByUserId", ir.createdByUserId).el("CreatedByUserCode", Data.code(creator))
                .el("WorkflowId", ir.workflowId).el("WorkflowName", Data.name(wf))
                .el("CurrentWorkflowStepId", ir.currentStepId).el("CurrentWorkflowStepName", Data.name(step))
                .el("ImageCount", images(d, ir).size()).el("IsOverbudget", ir.overbudget).el("IRNotes", ir.notes)
                .el("OwnerId", ir.ownerId).el("OwnerCode", Data.code(owner)).el("OwnerName", Data.name(owner))
                .date("PostMonth", ir.postMonth).el("Type", ir.type).el("PaymentMethod", ir.paymentMethod)
                .el("CashAccountId", ir.cashAccountId).el("CashAccountCode", Data.code(cash)).el("CashAccountDescription", Data.name(cash))
                .el("APAccountId", ir.apAccountId).el("APAccountCode", Data.code(ap)).el("APAccountDescription", Data.name(ap))
                .el("BatchId", ir.batchId).el("InvoiceStatus", invoiceStatus(ir)).el("WorkflowStatus", workflowStatusText(ir.workflowStatus))
                .el("AttachmentCount", attachmentCount(d, Data.IR, ir.id))
                .el("DisplayTypeId", dt == null ? 0 : dt.id).el("DisplayTypeDescription", Data.name(dt))
                .el("ShowOwner", ir.ownerId != 0).el("ShowFromTo", flag(dt, "ShowFromToDate"))
                .date("FromDate", ir.fromDate).date("ToDate", ir.toDate);
        x.open("IRDetails");
        for (Data.IrLine l : ir.lines) detail(x, d, dt, l);
        x.close("IRDetails");
        return x.ok();
    }

    /** One IRDetail. Code/Description/Value only inside Column: the app reads them anywhere. */
    private static void detail(Xml x, Data d, Data.DisplayType dt, Data.IrLine l) {
        Data.Property p = d.property(l.propertyId);
        Data.Account acct = d.account(l.accountId), retention = d.account(l.retentionAccountId);
        Data.PurchaseOrder po = Data.find(d.purchaseOrders, l.poId);
        Data.Job job = Data.find(d.jobs, l.jobId);
        Data.Item category = Data.find(d.jobCategories, l.jobCategoryId), costCode = Data.find(d.costCodes, l.costCodeId);
        Data.Contract contract = Data.find(d.contracts, l.contractId);
        Data.Vendor vendor2 = d.vendor(l.vendor2Id);
        x.open("IRDetail")
                .el("IRDetailId", l.id).el("PropertyId", l.propertyId).el("PropertyCode", Data.code(p)).el("PropertyName", Data.name(p))
                .el("IRDetailNotes", l.notes).el("DetailAmount", l.amount)
                .el("AccountId", l.accountId).el("AccountCode", Data.code(acct)).el("AccountDescription", Data.name(acct))
                .el("IRDetailNoteLabel", "Notes")
                .el("ShowPO", po != null).el("POId", l.poId).el("POCode", po == null ? "" : po.code)
                .el("ShowJobCost", flag(dt, "ShowJob")).el("JobId", l.jobId).el("JobCode", Data.code(job)).el("JobDescription", Data.name(job))
                .el("CategoryId", l.jobCategoryId).el("CategoryCode", Data.code(category)).el("CategoryDescription", Data.name(category))
                .el("ShowContract", flag(dt, "ShowContract")).el("ContractId", l.contractId)
                .el("ContractCode", Data.code(contract)).el("ContractDescription", Data.name(contract))
                .el("Show2ndVendor", flag(dt, "Show2ndVendor")).el("Vendor2Id", l.vendor2Id)
                .el("Vendor2Code", Data.code(vendor2)).el("Vendor2Description", Data.name(vendor2))
                .el("ShowCostCode", flag(dt, "ShowCostCode")).el("CostCodeId", l.costCodeId)
                .el("CostCodeCode", Data.code(costCode)).el("CostCodeDescription", Data.name(costCode))
                .el("ShowQuantityAmount", flag(dt, "ShowQuantityOrdered")).el("QuantityOrdered", l.quantity).el("UnitPrice", l.unitPrice)
                .el("ShowRetention", flag(dt, "ShowRetention")).el("RetentionAccountId", l.retentionAccountId)
                .el("RetentionAccountCode", Data.code(retention)).el("RetentionAccountDescription", Data.name(retention))
                .el("RetentionAccountAmount", l.retentionAmount)
                .el("ShowUnits", flag(dt, "ShowUnits")).el("Units", number(l.units))
                .el("ShowTax1", flag(dt, "ShowTax1")).el("Tax1Label", "Tax 1").el("Tax1Amount", l.tax1)
                .el("ShowTax2", flag(dt, "ShowTax2")).el("Tax2Label", "Tax 2").el("Tax2Amount", l.tax2)
                .el("ShowNotes2", flag(dt, "ShowNotes2")).el("Notes2Label", "Notes 2").el("Notes2", l.notes2);
        // Free rows for what the display type hides but the line has.
        if (contract != null && !flag(dt, "ShowContract")) {
            x.open("Column").el("DataColumnName", "Contract").el("Code", contract.code).el("Description", contract.name)
                    .el("Value", "").close("Column");
        }
        if (retention != null && !flag(dt, "ShowRetention")) {
            x.open("Column").el("DataColumnName", "Retention Account").el("Code", retention.code)
                    .el("Description", retention.name).el("Value", "").close("Column");
        }
        x.close("IRDetail");
    }

    // ---------------------------------------------------------------- images

    /** Page imageNumber (1-based) of the IR, scaled to fit widthParam x heightParam, as Base64 PNG. */
    static String image(Request r, String dataTag, String widthParam, String heightParam) throws IOException {
        Data.InvoiceRegister ir = Data.find(r.data.invoiceRegisters, r.getInt("invoiceRegisterId", 0));
        if (ir == null) return notFound(r, "invoiceRegisterId");
        List<Data.Image> pages = images(r.data, ir);
        int number = r.getInt("imageNumber", 0);
        if (number < 1 || number > pages.size()) {
            return Xml.error(Xml.INVALID_PARAMETER, "Invoice register " + ir.id + " has " + pages.size()
                    + " image(s); image " + r.get("imageNumber") + " does not exist.");
        }
        String format = r.get("imageFormat").isEmpty() ? "png" : r.get("imageFormat").toLowerCase(Locale.ROOT);
        if (format.equals("jpg")) format = "jpeg";
        if (!ImageIO.getImageWritersByFormatName(format).hasNext()) {
            return Xml.error(Xml.INVALID_PARAMETER, "Image format '" + r.get("imageFormat") + "' is not supported.");
        }
        Data.Image page = pages.get(number - 1);
        String data = scaled(page, r.getInt(widthParam, 0), r.getInt(heightParam, 0), format);
        Xml x = r.xml();
        if (dataTag.equals("ImageData")) x.el("PageSide", page.pageSide).el("PageNumber", number);
        return x.el(dataTag, data).ok();
    }

    /** The IR's scanned pages that exist, in order. */
    static List<Data.Image> images(Data d, Data.InvoiceRegister ir) {
        List<Data.Image> out = new ArrayList<>();
        if (ir == null) return out;
        for (int id : ir.imageIds) {
            Data.Image img = Data.find(d.images, id);
            if (img != null) out.add(img);
        }
        return out;
    }

    /** Decodes the page, scales it (aspect kept) to fit width x height (0 = no bound), encodes it again. */
    static String scaled(Data.Image page, int width, int height, String format) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(page.png)));
        if (src == null) throw new IOException("image " + page.id + " in the seed is not a readable image");
        int sw = src.getWidth(), sh = src.getHeight();
        double sx = width > 0 ? width / (double) sw : Double.MAX_VALUE, sy = height > 0 ? height / (double) sh : Double.MAX_VALUE;
        double scale = Math.min(Math.min(sx, sy) == Double.MAX_VALUE ? 1 : Math.min(sx, sy), MAX_SIDE / (double) Math.max(sw, sh));
        int w = Math.max(1, (int) Math.round(sw * scale)), h = Math.max(1, (int) Math.round(sh * scale));
        // No Graphics2D: pixels are composited over white by hand and scaled with AffineTransformOp,
        // so no display or graphics environment is ever touched.
        int[] px = src.getRGB(0, 0, sw, sh, null, 0, sw);
        for (int i = 0; i < px.length; i++) {
            int alpha = px[i] >>> 24, rgb = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int c = (px[i] >> shift) & 0xFF;
                rgb |= ((c * alpha + 255 * (255 - alpha)) / 255) << shift;
            }
            px[i] = rgb;
        }
        BufferedImage flat = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        flat.setRGB(0, 0, sw, sh, px, 0, sw);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) out.getRaster().getDataBuffer()).getData(), 0xFFFFFF);
        new AffineTransformOp(AffineTransform.getScaleInstance(w / (double) sw, h / (double) sh), AffineTransformOp.TYPE_BILINEAR)
                .filter(flat, out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, format, bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    // ---------------------------------------------------------------- validation

    static String validate(Request r) {
        Data.InvoiceRegister ir = Data.find(r.data.invoiceRegisters, r.getInt("invoiceRegisterId", 0));
        if (ir == null) return notFound(r, "invoiceRegisterId");
        List<String> reasons = problems(r.data, ir);
        Xml x = r.xml().el("IsValidIR", reasons.isEmpty());
        for (String reason : reasons) x.el("InvalidReason", reason);
        return x.ok();
    }

    /** Every rule the IR breaks, in screen order; empty = valid. */
    static List<String> problems(Data d, Data.InvoiceRegister ir) {
        List<String> out = new ArrayList<>();
        Data.Item payee = d.payee(ir.payeeType, ir.payeeId);
        if (payee == null) out.add("The payee is missing.");
        if (ir.invoiceNumber.isEmpty()) out.add("The invoice number is missing.");
        if (ir.invoiceDate.isEmpty()) out.add("The invoice date is missing.");
        if (ir.dueDate.isEmpty()) out.add("The due date is missing.");
        if (ir.postMonth.isEmpty()) out.add("The post month is missing.");
        if (ir.expenseType.isEmpty()) out.add("The expense type is missing.");
        if (ir.paymentMethod.isEmpty()) out.add("The payment method is missing.");
        if (ir.cashAccountId == 0) out.add("The cash account is missing.");
        if (ir.apAccountId == 0) out.add("The AP account is missing.");
        Data.DisplayType dt = displayType(d, ir.displayTypeId);
        if (flag(dt, "IsFromToDateRequired") && (ir.fromDate.isEmpty() || ir.toDate.isEmpty())) {
            out.add("The display type '" + dt.name + "' requires the from and to dates.");
        }
        if (ir.lines.isEmpty()) out.add("The invoice register has no lines.");
        for (int i = 0; i < ir.lines.size(); i++) {
            Data.IrLine l = ir.lines.get(i);
            if (d.property(l.propertyId) == null) out.add("Line " + (i + 1) + ": the property is missing.");
            if (d.account(l.accountId) == null) out.add("Line " + (i + 1) + ": the account is missing.");
        }
        Data.Vendor vendor = isVendor(ir.payeeType) ? d.vendor(ir.payeeId) : null;
        if (vendor != null && vendor.poRequired && anyLine(ir, l -> l.poId == 0)) {
            out.add("Vendor " + vendor.code + " requires a purchase order on every line.");
        }
        if (vendor != null && vendor.holdPayments) out.add("Vendor " + vendor.code + " is on payment hold.");
        out.addAll(warnings(d, ir));
        return out;
    }

    /** The soft rules (EditCreate answers them with ValidationWarning 12000). */
    static List<String> warnings(Data d, Data.InvoiceRegister ir) {
        List<String> out = new ArrayList<>();
        if (!ir.dueDate.isEmpty() && !ir.invoiceDate.isEmpty() && ir.dueDate.compareTo(ir.invoiceDate) < 0) {
            out.add("The due date " + Xml.mdy(ir.dueDate) + " is before the invoice date " + Xml.mdy(ir.invoiceDate) + ".");
        }
        if (!ir.fromDate.isEmpty() && !ir.toDate.isEmpty() && ir.toDate.compareTo(ir.fromDate) < 0) {
            out.add("The to date " + Xml.mdy(ir.toDate) + " is before the from date " + Xml.mdy(ir.fromDate) + ".");
        }
        double sum = 0;
        for (int i = 0; i < ir.lines.size(); i++) {
            Data.IrLine l = ir.lines.get(i);
            sum += l.amount;
            Data.Account a = d.account(l.accountId);
            if (a != null && !ir.expenseType.isEmpty() && !a.expenseTypes.isEmpty()
                    && a.expenseTypes.stream().noneMatch(t -> Data.sameExpenseType(t, ir.expenseType))) {
                out.add("Line " + (i + 1) + ": account " + a.code + " is not open to expense type " + ir.expenseType + ".");
            }
        }
        if (!ir.lines.isEmpty() && Math.abs(sum - ir.totalAmount) >= 0.005) {
            out.add("The lines add up to " + money(sum) + " but the invoice total is " + money(ir.totalAmount) + ".");
        }
        Data.Vendor vendor = isVendor(ir.payeeType) ? d.vendor(ir.payeeId) : null;
        if (vendor != null && !ir.invoiceDate.isEmpty()) {
            if (!vendor.liabilityExpiration.isEmpty() && vendor.liabilityExpiration.compareTo(ir.invoiceDate) < 0) {
                out.add("Vendor " + vendor.code + "'s liability insurance expired on " + Xml.mdy(vendor.liabilityExpiration) + ".");
            }
            if (!vendor.workersCompExpiration.isEmpty() && vendor.workersCompExpiration.compareTo(ir.invoiceDate) < 0) {
                out.add("Vendor " + vendor.code + "'s workers' comp insurance expired on " + Xml.mdy(vendor.workersCompExpiration) + ".");
            }
        }
        if (!ir.invoiceNumber.isEmpty()) {
            for (Data.InvoiceRegister other : d.invoiceRegisters) {
                if (other.id != ir.id && other.payeeId == ir.payeeId && samePayeeType(other.payeeType, ir.payeeType)
                        && other.invoiceNumber.equalsIgnoreCase(ir.invoiceNumber) && !Data.REJECTED.equals(other.workflowStatus)) {
                    out.add("Invoice number " + ir.invoiceNumber + " is already used by invoice register " + other.id + " of this payee.");
                    break;
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- edit

    /** What the edit screen may change (nothing once posted), the payment methods and the IR display types. */
    static String editInfo(Request r) {
        int id = r.getInt("irId", 0);
        Data.InvoiceRegister ir = id == 0 ? null : Data.find(r.data.invoiceRegisters, id);
        if (id != 0 && ir == null) return notFound(r, "irId");
        boolean open = ir == null || !ir.posted;
        boolean workflowOpen = open && (ir == null || Data.NONE.equals(ir.workflowStatus));
        Xml x = r.xml();
        for (String f : new String[]{"canAddMoreDetails", "isCompanyEditable", "isPayeeEditable", "isInvoiceNumberEditable",
                "isExpenseTypeEditable", "isTotalAmountEditable", "isInvoiceDateEditable", "isPostMonthEditable", "isDueDateEditable",
                "isPayableTypeEditable", "isPaymentMethodEditable", "isCashAccountEditable", "isApAccountEditable",
                "isDisplayTypeEditable"}) {
            x.el(f, open);
        }
        x.el("isWorkflowEditable", workflowOpen).el("isPayeeRequired", true).el("isNotesRequired", false);
        x.open("PaymentMethods");
        for (Data.PaymentMethod m : r.data.paymentMethods) {
            x.open("PaymentMethod").el("PaymentMethodKey", m.name).el("PaymentMethodValue", m.id).close("PaymentMethod");
        }
        x.close("PaymentMethods");
        for (Data.DisplayType dt : r.data.displayTypes) {
            if (dt.objectType != Data.IR) continue;
            x.open("DisplayType").el("Id", dt.id).el("Description", dt.name);
            for (String f : DISPLAY_FLAGS) x.el(f, flag(dt, f));
            x.el("IsDefault", dt.isDefault).close("DisplayType");
        }
        return x.ok();
    }

    /**
     * Creates (irId=0) or changes an IR with its lines. Hard problems answer 400 and change nothing;
     * soft ones answer 12000 until overrideValidationWarning=True, over budget 13000 until
     * overrideOverBudgetWarning=True. Fields the display type hides (the app sends them as 0 or
     * leaves them out) keep their stored values.
     */
    static String editCreate(Request r) {
        Data d = r.data;
        int id = r.getInt("irId", 0);
        Data.InvoiceRegister stored = id == 0 ? null : Data.find(d.invoiceRegisters, id);
        if (id != 0 && stored == null) return notFound(r, "irId");
        if (stored != null && stored.posted) {
            return Xml.error(Xml.VALIDATION_ERROR, "Invoice register " + id + " is posted and can't be changed.");
        }
        Gson gson = new Gson();
        Data.InvoiceRegister ir = stored == null ? new Data.InvoiceRegister() : gson.fromJson(gson.toJson(stored), Data.InvoiceRegister.class);
        List<String> errors = new ArrayList<>();

        // Payee: the app sends only the id; the type follows from the data (vendors and persons have distinct ids).
        int payeeId = r.getInt("payeeId", 0);
        if (payeeId == 0) {
            errors.add("Choose a payee.");
        } else if (payeeId != ir.payeeId || d.payee(ir.payeeType, payeeId) == null) {
            Data.Person person = Data.find(d.persons, payeeId);
            if (d.vendor(payeeId) != null) ir.payeeType = "Vendor";
            else if (person != null) ir.payeeType = person.type;
            else errors.add("Payee " + payeeId + " was not found.");
        }
        ir.payeeId = payeeId;
        Data.Vendor vendor = isVendor(ir.payeeType) ? d.vendor(payeeId) : null;
        if (stored == null && vendor != null) ir.currency = vendor.currency;

        if (r.params.containsKey("companyId")) ir.companyId = idOf(d.companies, r.getInt("companyId", 0), "Company", errors);
        if (r.params.containsKey("fundingEntityId")) ir.fundingEntityId = idOf(d.fundingEntities, r.getInt("fundingEntityId", 0), "Funding entity", errors);
        if (r.params.containsKey("fromDate") || r.params.containsKey("toDate")) {
            ir.fromDate = r.getIsoDate("fromDate");
            ir.toDate = r.getIsoDate("toDate");
        }
        ir.expenseType = r.get("expenseType");
        if (!ir.expenseType.isEmpty() && d.expenseTypes.stream().noneMatch(t -> Data.sameExpenseType(t.name, ir.expenseType))) {
            errors.add("Expense type '" + ir.expenseType + "' was not found.");
        }
        ir.type = r.get("payableType").isEmpty() ? "Standard" : r.get("payableType");
        int methodId = r.getInt("paymentMethod", 0);
        Data.PaymentMethod method = Data.find(d.paymentMethods, methodId);
        if (methodId != 0 && method == null) errors.add("Payment method " + methodId + " was not found.");
        ir.paymentMethod = method == null ? "" : method.name;
        ir.invoiceNumber = r.get("invoiceNumber");
        ir.invoiceDate = r.getIsoDate("invoiceDate");
        if (ir.invoiceDate.isEmpty()) errors.add("Enter the invoice date.");
        ir.dueDate = r.getIsoDate("dueDate");
        ir.postMonth = r.getIsoDate("postMonth").isEmpty() ? "" : r.getIsoDate("postMonth").substring(0, 8) + "01";
        ir.totalAmount = r.getDouble("totalAmount", 0);
        ir.notes = r.get("notes");

        int displayTypeId = r.getInt("displayTypeId", 0);
        Data.DisplayType dt = Data.find(d.displayTypes, displayTypeId);
        if (displayTypeId != 0 && (dt == null || dt.objectType != Data.IR)) errors.add("Display type " + displayTypeId + " was not found.");
        ir.displayTypeId = displayTypeId;
        dt = displayType(d, displayTypeId);
        if (flag(dt, "IsFromToDateRequired") && (ir.fromDate.isEmpty() || ir.toDate.isEmpty())) {
            errors.add("The display type '" + dt.name + "' requires the from and to dates.");
        }
        ir.cashAccountId = accountOf(d, r.getInt("cashAccountId", 0), "Cash", "Cash account", errors);
        ir.apAccountId = accountOf(d, r.getInt("apAccountId", 0), "AP", "AP account", errors);

        int batchId = r.getInt("batchId", 0);
        Data.IrBatch batch = Data.find(d.irBatches, batchId);
        if (batchId != ir.batchId || stored == null) {
            if (batch == null) errors.add(batchId == 0 ? "Choose a batch." : "Batch " + batchId + " was not found.");
            else if (!batch.open) errors.add("Batch " + batch.code + " is closed.");
        }
        ir.batchId = batchId;

        int workflowId = r.getInt("workflowId", 0);
        boolean startWorkflow = false;
        if (workflowId != ir.workflowId || (workflowId != 0 && Data.NONE.equals(ir.workflowStatus))) {
            Data.Workflow wf = d.workflow(workflowId);
            if (!Data.NONE.equals(ir.workflowStatus)) errors.add("The workflow can't be changed once it has started.");
            else if (workflowId != 0 && (wf == null || wf.objectType != Data.IR || wf.steps.isEmpty())) errors.add("Workflow " + workflowId + " was not found.");
            else startWorkflow = workflowId != 0;
        }
        ir.workflowId = workflowId;

        applyLines(r, d, dt, ir, errors);

        if (!errors.isEmpty()) return Xml.error(Xml.VALIDATION_ERROR, String.join(" ", errors));
        if (!r.getBool("overrideValidationWarning")) {
            List<String> warnings = warnings(d, ir);
            if (!warnings.isEmpty()) return Xml.error(Xml.VALIDATION_WARNING, String.join(" ", warnings));
        }
        List<String> over = BudgetHandlers.overbudget(d, Data.IR, ir);
        if (!over.isEmpty() && !r.getBool("overrideOverBudgetWarning")) {
            return Xml.error(Xml.OVERBUDGET_WARNING, "The invoice register is over budget: " + String.join("; ", over) + ".");
        }

        // Save.
        ir.overbudget = !over.isEmpty();
        ir.dataEntered = true;
        if (stored == null) {
            ir.id = Data.nextId(d.invoiceRegisters);
            ir.controlNumber = "IR-" + ir.id;
            ir.createdByUserId = r.user.id;
            d.invoiceRegisters.add(ir);
        } else {
            d.invoiceRegisters.set(d.invoiceRegisters.indexOf(stored), ir);
        }
        if (startWorkflow) {
            Data.Workflow wf = d.workflow(workflowId);
            ir.currentStepId = wf.steps.get(0).id;
            ir.workflowStatus = Data.IN_PROGRESS;
            Data.HistoryEntry h = new Data.HistoryEntry();
            h.workflowId = wf.id;
            h.stepId = ir.currentStepId;
            h.status = "In Progress";
            h.startedByUserId = r.user.id;
            h.startDate = LocalDateTime.now().withNano(0).toString();
            ir.history.add(h);
        }
        return r.xml().el("InvoiceRegisterId", ir.id).ok();
    }

    /** detail{i}... for i below detailCount (gaps skipped): IsDeleted removes, Id 0 adds, else changes. */
    private static void applyLines(Request r, Data d, Data.DisplayType dt, Data.InvoiceRegister ir, List<String> errors) {
        int count = r.getInt("detailCount", 0);
        int nextLineId = 1;
        for (Data.InvoiceRegister other : d.invoiceRegisters) {
            for (Data.IrLine l : other.lines) nextLineId = Math.max(nextLineId, l.id + 1);
        }
        for (int i = 0; i < count; i++) {
            String p = "detail" + i;
            if (!r.params.containsKey(p + "Id")) continue;
            int lineId = r.getInt(p + "Id", 0);
            Data.IrLine line = lineId == 0 ? null : Data.find(ir.lines, lineId);
            if (lineId != 0 && line == null) {
                // A line deleted earlier may come again when the app resends after a warning.
                if (!r.getBool(p + "IsDeleted")) errors.add("Line " + lineId + " is not a line of this invoice register.");
                continue;
            }
            if (r.getBool(p + "IsDeleted")) {
                if (line != null) ir.lines.remove(line);
                continue;
            }
            if (line == null) {
                line = new Data.IrLine();
                line.id = nextLineId++;
                ir.lines.add(line);
            }
            int n = ir.lines.indexOf(line) + 1;
            line.propertyId = r.getInt(p + "EntityId", 0);
            if (d.property(line.propertyId) == null) errors.add("Line " + n + ": choose a property.");
            line.accountId = r.getInt(p + "AccountId", 0);
            Data.Account a = d.account(line.accountId);
            if (a == null) errors.add("Line " + n + ": choose an account.");
            line.quantity = r.getDouble(p + "QuantityOrdered", 0);
            line.unitPrice = r.getDouble(p + "UnitPrice", 0);
            line.amount = r.getDouble(p + "TotalAmount", line.quantity * line.unitPrice);
            line.notes = r.get(p + "Notes");
            // The app gates job and job category on ShowCategory.
            if (flag(dt, "ShowCategory")) {
                line.jobId = lineRef(r, d.jobs, p + "JobId", "job", n, errors);
                line.jobCategoryId = lineRef(r, d.jobCategories, p + "JobCategoryId", "job category", n, errors);
            }
            if (flag(dt, "ShowContract")) line.contractId = lineRef(r, d.contracts, p + "ContractId", "contract", n, errors);
            if (flag(dt, "Show2ndVendor")) line.vendor2Id = lineRef(r, d.vendors, p + "Vendor2Id", "second vendor", n, errors);
            if (flag(dt, "ShowCostCode")) line.costCodeId = lineRef(r, d.costCodes, p + "CostCodeId", "cost code", n, errors);
            if (flag(dt, "ShowUnits")) line.units = Xml.num(r.getDouble(p + "Units", 0));
        }
    }

    private static <T extends Data.Row> int lineRef(Request r, List<T> rows, String param, String what, int line, List<String> errors) {
        int id = r.getInt(param, 0);
        if (id != 0 && Data.find(rows, id) == null) errors.add("Line " + line + ": " + what + " " + id + " was not found.");
        return id;
    }

    private static <T extends Data.Row> int idOf(List<T> rows, int id, String what, List<String> errors) {
        if (id != 0 && Data.find(rows, id) == null) errors.add(what + " " + id + " was not found.");
        return id;
    }

    private static int accountOf(Data d, int id, String type, String what, List<String> errors) {
        Data.Account a = d.account(id);
        if (id != 0 && (a == null || !a.type.equals(type))) errors.add(what + " " + id + " was not found.");
        return id;
    }

    // ---------------------------------------------------------------- batches

    /** A new open batch: description (required) and notes. */
    static String batchCreate(Request r) {
        String description = r.get("description");
        if (description.isEmpty()) return Xml.error(Xml.VALIDATION_ERROR, "Enter a description for the batch.");
        int max = 1000;
        for (Data.IrBatch b : r.data.irBatches) {
            try { max = Math.max(max, Integer.parseInt(b.code.replaceAll("\\D", ""))); } catch (NumberFormatException e) { /* skip */ }
        }
        Data.IrBatch b = new Data.IrBatch();
        b.id = Data.nextId(r.data.irBatches);
        b.code = String.format(Locale.US, "B-%04d", max + 1);
        b.name = description;
        b.notes = r.get("notes");
        b.date = LocalDate.now().toString();
        b.open = true;
        b.createdByUserId = r.user.id;
        r.data.irBatches.add(b);
        return r.xml().el("BatchId", b.id).ok();
    }

    // ---------------------------------------------------------------- small helpers

    /** The IR's display type, or the default IR display type when it has none. */
    static Data.DisplayType displayType(Data d, int id) {
        Data.DisplayType dt = Data.find(d.displayTypes, id);
        if (dt != null) return dt;
        for (Data.DisplayType t : d.displayTypes) {
            if (t.objectType == Data.IR && t.isDefault) return t;
        }
        return null;
    }

    static boolean flag(Data.DisplayType dt, String name) { return dt != null && Boolean.TRUE.equals(dt.flags.get(name)); }

    static boolean anyLine(Data.InvoiceRegister ir, Predicate<Data.IrLine> test) { return ir.lines.stream().anyMatch(test); }

    static boolean isVendor(String payeeType) { return payeeType == null || payeeType.isEmpty() || payeeType.equalsIgnoreCase("Vendor"); }

    private static boolean samePayeeType(String a, String b) { return isVendor(a) ? isVendor(b) : a.equalsIgnoreCase(b); }

    /** The payee type names the app knows; anything else reads as Vendor there. */
    static String payeeType(String t) { return isVendor(t) ? "Vendor" : t; }

    static int attachmentCount(Data d, int objectType, int objectId) {
        int n = 0;
        for (Data.Attachment a : d.attachments) {
            if (a.objectType == objectType && a.objectId == objectId) n++;
        }
        return n;
    }

    static String notFound(Request r, String param) {
        return Xml.error(Xml.INVALID_PARAMETER, "Invoice register " + r.get(param) + " was not found.");
    }

    /** 1234.5 -> "1,234.50". */
    static String money(double v) { return String.format(Locale.US, "%,.2f", v); }

    /** A stored number text as the app's double reads it ("" -> 0). */
    private static String number(String text) {
        try { return Xml.num(Double.parseDouble(text)); } catch (NumberFormatException e) { return "0"; }
    }

    /** Free text split on commas, semicolons and blanks, lower-cased. */
    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (String t : text.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** A payee's address and contact, from a vendor or a person (whose address is one line). */
    static final class Address {
        String line1 = "", line2 = "", line3 = "", city = "", state = "", zip = "", phone = "", email = "";
    }

    static Address address(Data.Item payee) {
        Address a = new Address();
        if (payee instanceof Data.Vendor) {
            Data.Vendor v = (Data.Vendor) payee;
            a.line1 = v.address1; a.line2 = v.address2; a.line3 = v.address3; a.city = v.city; a.state = v.state;
            a.zip = v.zipCode; a.phone = v.officePhone; a.email = v.email;
        } else if (payee instanceof Data.Person) {
            Data.Person p = (Data.Person) payee;
            a.line1 = p.address; a.phone = p.phone; a.email = p.email;
        }
        return a;
    }
}
