// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Workflow request types for invoice registers (20003), purchase orders (26) and
// payables (30), by approvableId + approvableObjectType:
//  - WorkflowNextSteps: the steps offered from the object's current step (WorkflowStep*);
//  - WorkflowSetNextStep: moves the object to workflowNextStepId with notes. Refused with the
//    reason when the object has no workflow in progress, the step isn't offered, the signed-in
//    user doesn't approve the current step, or the step needs notes and none came. A completion
//    step approves the object, a rejection step rejects it, any other step makes it wait there;
//    the history records who, when and the notes, and the object leaves the user's approval lists;
//  - WorkflowHistory: the object's history lines (WorkflowHistoryDetail*), with the status words
//    the app reads: Started (still open), Completed or Canceled.
// The app's batch approval (WorkflowGetNextStepBatch / WorkflowSetNextStepBatch) sends these same
// two request types once per selected object.
package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class WorkflowHandlers {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private WorkflowHandlers() { }

    static void register() {
        StubServer.register("WorkflowNextSteps", WorkflowHandlers::nextSteps);
        StubServer.register("WorkflowSetNextStep", WorkflowHandlers::setNextStep);
        StubServer.register("WorkflowHistory", WorkflowHandlers::history);
    }

    // ---------------------------------------------------------------- handlers

    static String nextSteps(Request r) {
        int type = r.getInt("approvableObjectType", 0);
        Data.Approvable a = r.data.approvable(type, r.getInt("approvableId", 0));
        if (a == null) return notFound(r);
        String problem = notInProgress(r.data, type, a);
        if (problem != null) return Xml.error(Xml.VALIDATION_ERROR, problem);
        Xml x = r.xml().open("WorkflowSteps");
        for (int id : r.data.currentStep(a).nextStepIds) {
            Data.Step s = r.data.step(a.workflowId, id);
            if (s == null) continue;
            x.open("WorkflowStep").el("Name", s.name).el("Id", s.id).el("NotesRequired", s.notesRequired)
                    .el("IsCompletionStep", s.completion).el("IsRejectionStep", s.rejection).close("WorkflowStep");
        }
        return x.close("WorkflowSteps").ok();
    }

    static String setNextStep(Request r) {
        int type = r.getInt("approvableObjectType", 0);
        Data.Approvable a = r.data.approvable(type, r.getInt("approvableId", 0));
        if (a == null) return notFound(r);
        String problem = notInProgress(r.data, type, a);
        if (problem != null) return Xml.error(Xml.VALIDATION_ERROR, problem);
        Data.Step current = r.data.currentStep(a);
        int targetId = r.getInt("workflowNextStepId", 0);
        Data.Step target = r.data.step(a.workflowId, targetId);
        if (target == null || !current.nextStepIds.contains(targetId)) {
            return Xml.error(Xml.INVALID_PARAMETER, "Step " + r.get("workflowNextStepId") + " is not a next step of '"
                    + current.name + "' for " + label(type, a) + ".");
        }
        if (!current.approverIds.contains(r.user.id)) {
            return Xml.error(Xml.PERMISSION_ERROR, r.user.name + " is not an approver of step '" + current.name
                    + "' of " + label(type, a) + ".");
        }
        String notes = r.get("notes");
        if (target.notesRequired && notes.isEmpty()) {
            return Xml.error(Xml.VALIDATION_ERROR, "Notes are required for step '" + target.name + "' (" + label(type, a) + ").");
        }
        move(r.data, a, current, target, r.user, notes);
        return r.xml().ok();
    }

    static String history(Request r) {
        int type = r.getInt("approvableObjectType", 0);
        Data.Approvable a = r.data.approvable(type, r.getInt("approvableId", 0));
        if (a == null) return notFound(r);
        List<Data.HistoryEntry> entries = new ArrayList<>(a.history);
        entries.sort(Comparator.comparing((Data.HistoryEntry h) -> h.startDate));
        Xml x = r.xml().open("WorkflowHistoryDetails");
        for (Data.HistoryEntry h : entries) {
            Data.Workflow w = r.data.workflow(h.workflowId);
            Data.User started = r.data.user(h.startedByUserId), approved = r.data.user(h.approvedByUserId);
            x.open("WorkflowHistoryDetail")
                    .el("WorkflowName", Data.name(w)).el("WorkflowStepName", Data.name(r.data.step(h.workflowId, h.stepId)))
                    .el("Status", h.completeDate.isEmpty() ? "Started" : h.status.equals("Cancelled") ? "Canceled" : "Completed")
                    .el("StartedByUserCode", Data.code(started)).el("StartedByUserId", h.startedByUserId)
                    .el("ApprovedByUserCode", Data.code(approved)).el("ApprovedByUserId", h.approvedByUserId)
                    .el("Notes", h.notes).dateTime("StartDate", h.startDate).dateTime("CompleteDate", h.completeDate)
                    .close("WorkflowHistoryDetail");
        }
        return x.close("WorkflowHistoryDetails").ok();
    }

    // ---------------------------------------------------------------- moving along a workflow

    /** Completes the open history line of the current step and moves the object to target. */
    static void move(Data data, Data.Approvable a, Data.Step current, Data.Step target, Data.User user, String notes) {
        String now = now();
        Data.Workflow w = data.workflow(a.workflowId);
        boolean back = w.steps.indexOf(target) < w.steps.indexOf(current);
        Data.HistoryEntry open = openEntry(a);
        if (open == null) {
            open = entry(a.workflowId, current.id, "In Progress", user.id, now);
            a.history.add(open);
        }
        open.status = target.rejection ? "Rejected" : back ? "Returned" : "Approved";
        open.approvedByUserId = user.id;
        open.notes = notes;
        open.completeDate = now;
        a.currentStepId = target.id;
        if (target.completion) {
            a.workflowStatus = Data.APPROVED;
        } else if (target.rejection) {
            a.workflowStatus = Data.REJECTED;
        } else {
            a.workflowStatus = Data.IN_PROGRESS;
            a.history.add(entry(a.workflowId, target.id, "In Progress", user.id, now));
        }
    }

    /**
     * Attaches a workflow (0 = none) and starts it at its first step; a line still open from an
     * earlier run is closed as "Cancelled".
     */
    static void start(Data data, Data.Approvable a, int workflowId, Data.User user) {
        String now = now();
        Data.HistoryEntry open = openEntry(a);
        if (open != null) {
            open.status = "Cancelled";
            open.approvedByUserId = user.id;
            open.completeDate = now;
        }
        Data.Workflow w = data.workflow(workflowId);
        if (w == null || w.steps.isEmpty()) {
            a.workflowId = 0;
            a.currentStepId = 0;
            a.workflowStatus = Data.NONE;
            return;
        }
        a.workflowId = w.id;
        a.currentStepId = w.steps.get(0).id;
        a.workflowStatus = Data.IN_PROGRESS;
        a.history.add(entry(w.id, a.currentStepId, "In Progress", user.id, now));
    }

    /** The workflow status as the app shows it (WorkflowStatus). */
    static String statusText(Data.Approvable a) {
        switch (a.workflowStatus) {
            case Data.IN_PROGRESS: return "In Progress";
            case Data.APPROVED: return "Approved";
            case Data.REJECTED: return "Rejected";
            default: return "No Workflow Attached";
        }
    }

    static String now() { return LocalDateTime.now().withNano(0).format(ISO); }

    // ---------------------------------------------------------------- helpers

    private static Data.HistoryEntry openEntry(Data.Approvable a) {
        for (int i = a.history.size() - 1; i >= 0; i--) {
            Data.HistoryEntry h = a.history.get(i);
            if (h.completeDate.isEmpty() && h.stepId == a.currentStepId) return h;
        }
        return null;
    }

    private static Data.HistoryEntry entry(int workflowId, int stepId, String status, int userId, String date) {
        Data.HistoryEntry h = new Data.HistoryEntry();
        h.workflowId = workflowId;
        h.stepId = stepId;
        h.status = status;
        h.startedByUserId = userId;
        h.startDate = date;
        return h;
    }

    /** Why the object can't move along its workflow, or null when it can. */
    private static String notInProgress(Data data, int type, Data.Approvable a) {
        if (a.workflowId == 0 || data.workflow(a.workflowId) == null) return label(type, a) + " has no workflow attached.";
        if (Data.APPROVED.equals(a.workflowStatus)) return label(type, a) + " is already approved.";
        if (Data.REJECTED.equals(a.workflowStatus)) return label(type, a) + " has been rejected.";
        if (data.currentStep(a) == null) return label(type, a) + " stands at no step of its workflow.";
        return null;
    }

    private static String notFound(Request r) {
        return Xml.error(Xml.INVALID_PARAMETER, typeName(r.getInt("approvableObjectType", 0)) + " " + r.get("approvableId")
                + " was not found.");
    }

    static String typeName(int objectType) {
        switch (objectType) {
            case Data.IR: return "Invoice register";
            case Data.PO: return "Purchase order";
            case Data.PAYABLE: return "Payable";
            default: return "Object of type " + objectType;
        }
    }

    static String label(int objectType, Data.Approvable a) { return typeName(objectType) + " " + a.id; }
}
