package no.quanolia.alfresco.workflow.civilvor;

/**
 * Task completion {@link TaskListener} for the "VOR - Sign DVO P" user task.
 * 
 */
public class VORSignDVOTaskCompleteListener extends VORSignVOTaskCompleteListener {

    // Implementation is in VORSignVOTaskCompleteListener

}
