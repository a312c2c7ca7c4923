package com.evremex.payscan.webservices;

/**
 * Implemented by callers to learn when setting the next workflow step has completed.
 */
public interface WorkflowNextStepCaller
{
    /**
     * This method will be called when the thread has completed successfully.
     * It is down here so that the calling class will be notified of the successful
     * thread completion.
     */
    public void didSetNextWorkflowStep();
}
