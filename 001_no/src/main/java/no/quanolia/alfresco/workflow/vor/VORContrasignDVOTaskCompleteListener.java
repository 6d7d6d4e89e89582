package no.quanolia.alfresco.workflow.vor;

/**
 * Completes the same way as the VOR contrasign VO task
 */
public class VORContrasignDVOTaskCompleteListener extends VORContrasignVOTaskCompleteListener {

}
