// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Attachments and audit records of invoice registers (20003), purchase orders (26) and
// payables (30), by objectId + objectType:
//  - AttachmentList: the object's attachments, oldest first, with HasAddPermission (the user's
//    right to add attachments) and each file's size in bytes;
//  - Attachment (attachmentId + objectType): FileName and the file as Base64 FileData;
//  - AttachmentAdd: checks the object, the attachment type (one for any object or for this type),
//    the user's right and the Base64 file, stores it and answers its FileName;
//  - AuditRecordAdd: records the message (e.g. "Audit Email Sent") with user and time.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

final class AttachmentHandlers {

    private AttachmentHandlers() { }

    static void register() {
        StubServer.register("AttachmentList", AttachmentHandlers::list);
        StubServer.register("Attachment", AttachmentHandlers::attachment);
        StubServer.register("AttachmentAdd", AttachmentHandlers::add);
        StubServer.register("AuditRecordAdd", AttachmentHandlers::auditRecordAdd);
    }

    static String list(Request r) {
        int type = r.getInt("objectType", 0), id = r.getInt("objectId", 0);
        if (r.data.approvable(type, id) == null) return notFound(r);
        List<Data.Attachment> rows = new ArrayList<>();
        for (Data.Attachment a : r.data.attachments) {
            if (a.objectType == type && a.objectId == id) rows.add(a);
        }
        rows.sort(Comparator.comparing((Data.Attachment a) -> a.date).thenComparingInt(a -> a.id));
        Xml x = r.xml().el("HasAddPermission", r.user.addAttachments).open("Attachments");
        for (Data.Attachment a : rows) {
            x.open("Attachment").el("AttachmentId", a.id).el("Description", a.description).el("FileSize", (double) size(a))
                    .date("Date", a.date).el("AttachmentType", Data.name(Data.find(r.data.attachmentTypes, a.attachmentTypeId)))
                    .close("Attachment");
        }
        return x.close("Attachments").ok();
    }

    static String attachment(Request r) {
        Data.Attachment a = Data.find(r.data.attachments, r.getInt("attachmentId", 0));
        int type = r.getInt("objectType", 0);
        if (a == null || (type != 0 && a.objectType != type)) {
            return Xml.error(Xml.INVALID_PARAMETER, "Attachment " + r.get("attachmentId") + " was not found.");
        }
        return r.xml().open("File").el("FileName", a.fileName).el("FileData", a.data).close("File").ok();
    }

    static String add(Request r) {
        int type = r.getInt("objectType", 0), id = r.getInt("objectId", 0);
        if (r.data.approvable(type, id) == null) return notFound(r);
        if (!r.user.addAttachments) {
            return Xml.error(Xml.PERMISSION_ERROR, r.user.name + " may not add attachments.");
        }
        Data.AttachmentType at = Data.find(r.data.attachmentTypes, r.getInt("attachmentType", 0));
        if (at == null || (at.objectType != 0 && at.objectType != type)) {
            return Xml.error(Xml.VALIDATION_ERROR, "Choose an attachment type for " + WorkflowHandlers.typeName(type).toLowerCase() + "s.");
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(r.get("fileString"));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) return Xml.error(Xml.VALIDATION_ERROR, "The file is empty or not readable.");
        String extension = r.get("fileExtension").replaceAll("^\\.+", "");
        String name = r.get("fileName").isEmpty() ? (r.get("fileDescription").isEmpty() ? "attachment" : r.get("fileDescription")) : r.get("fileName");
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!extension.isEmpty() && !name.toLowerCase().endsWith("." + extension.toLowerCase())) name = name + "." + extension;

        Data.Attachment a = new Data.Attachment();
        a.id = Data.nextId(r.data.attachments);
        a.objectType = type;
        a.objectId = id;
        a.attachmentTypeId = at.id;
        a.fileName = name;
        a.description = r.get("fileDescription").isEmpty() ? name : r.get("fileDescription");
        a.date = LocalDate.now().toString();
        a.secure = r.getBool("fileIsSecure");
        a.data = Base64.getEncoder().encodeToString(bytes);
        r.data.attachments.add(a);
        return r.xml().open("File").el("AttachmentId", a.id).el("FileName", a.fileName).close("File").ok();
    }

    static String auditRecordAdd(Request r) {
        int type = r.getInt("objectType", 0), id = r.getInt("objectId", 0);
        if (r.data.approvable(type, id) == null) return notFound(r);
        if (r.get("message").isEmpty()) return Xml.error(Xml.INVALID_PARAMETER, "The audit message is empty.");
        Data.AuditRecord a = new Data.AuditRecord();
        a.id = Data.nextId(r.data.auditRecords);
        a.objectType = type;
        a.objectId = id;
        a.userId = r.user.id;
        a.message = r.get("message");
        a.date = WorkflowHandlers.now();
        r.data.auditRecords.add(a);
        return r.xml().ok();
    }

    /** The file's size in bytes. */
    static int size(Data.Attachment a) {
        try {
            return Base64.getMimeDecoder().decode(a.data).length;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** How many attachments an object has (PurchaseOrder's AttachmentCount and the like). */
    static int count(Data data, int objectType, int objectId) {
        int n = 0;
        for (Data.Attachment a : data.attachments) {
            if (a.objectType == objectType && a.objectId == objectId) n++;
        }
        return n;
    }

    private static String notFound(Request r) {
        return Xml.error(Xml.INVALID_PARAMETER, WorkflowHandlers.typeName(r.getInt("objectType", 0)) + " " + r.get("objectId")
                + " was not found.");
    }
}
