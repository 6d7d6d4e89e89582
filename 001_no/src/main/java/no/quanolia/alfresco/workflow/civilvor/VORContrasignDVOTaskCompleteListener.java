package no.quanolia.alfresco.workflow.civilvor;

/**
 * Listener that is invoked when the VOR workflow's "Contrasign DVO" task completes.
 * 
 */
public class VORContrasignDVOTaskCompleteListener extends VORContrasignVOTaskCompleteListener {

}
