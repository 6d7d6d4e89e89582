/*
 * Reuses the sign-VO completion behaviour unchanged for the DVO signing task.
 */
package no.quanolia.alfresco.workflow.vor;

public class VORSignDVOTaskCompleteListener extends VORSignVOTaskCompleteListener {

}
