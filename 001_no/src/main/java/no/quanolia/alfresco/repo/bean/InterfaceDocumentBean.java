/*
 * Serializable data holder for one document row: contract, titles, type, area, document and
 * revision numbers, status, node reference and dates. It also holds the reviewers, review
 * responsible and workflow tasks linked to that row. All dates are kept as strings exactly as set,
 * with no parsing or format checks. The setters store the given lists and objects by reference, so
 * later changes to a list passed in show through the getters.
 */
package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;
import java.util.List;

public class InterfaceDocumentBean implements Serializable {
	
	private static final long serialVersionUID = -2109234290482294132L;

	/**
	 * A boxed Integer, so an unset id reads as null rather than zero.
	 */
	private Integer id;
    private String contract;
    private String title1;
    private String type;
    private String area;
    private String title4;
    /**
     * Held as free text, so comparing or sorting these dates depends on whatever format the caller
     * used.
     */
    private String dueDate;
    private String reviewDueDate;
    private String docno;
    private String revno;
    private String revisionDate;
    private String status;
	/**
	 * Kept as a string rather than a NodeRef object.
	 */
	private String nodeRef;
	private String finalDoc;

    /**
     * Java serialization of this bean succeeds only if these lists and the objects in them are
     * serializable at runtime.
     */
    private List<PersonBean> companyReviewers;
    private PersonBean reviewResponsible;
    /**
     * Reviewers here are label/value pairs, unlike companyReviewers, which holds person beans.
     */
    private List<LabelValueBean> interfaceReviewers;
    private List<WorkflowTaskBean> workflowTasks;
    

    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public String getTitle1() {
        return title1;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getTitle4() {
        return title4;
    }

    public void setTitle4(String title4) {
        this.title4 = title4;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
    
    public String getReviewDueDate() {
    	return reviewDueDate;
    }
    
    public void setReviewDueDate(String reviewDueDate) {
    	this.reviewDueDate = reviewDueDate;
    }

    public String getDocno() {
        return docno;
    }

    public void setDocno(String docno) {
        this.docno = docno;
    }

    public String getRevno() {
        return revno;
    }

    public void setRevno(String revno) {
        this.revno = revno;
    }

    public String getRevisionDate() {
        return revisionDate;
    }

    public void setRevisionDate(String revisionDate) {
        this.revisionDate = revisionDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNodeRef() {
        return nodeRef;
    }

    public void setNodeRef(String nodeRef) {
        this.nodeRef = nodeRef;
    }
    
    public String getFinalDoc() {
		return finalDoc;
	}

	public void setFinalDoc(String finalDoc) {
		this.finalDoc = finalDoc;
	}

	public List<PersonBean> getCompanyReviewers() {
        return companyReviewers;
    }

    public void setCompanyReviewers(List<PersonBean> companyReviewers) {
        this.companyReviewers = companyReviewers;
    }

    public PersonBean getReviewResponsible() {
        return reviewResponsible;
    }

    public void setReviewResponsible(PersonBean reviewResponsible) {
        this.reviewResponsible = reviewResponsible;
    }

    public List<LabelValueBean> getInterfaceReviewers() {
        return interfaceReviewers;
    }

    public void setInterfaceReviewers(List<LabelValueBean> interfaceReviewers) {
        this.interfaceReviewers = interfaceReviewers;
    }
        
    public List<WorkflowTaskBean> getWorkflowTasks() {
        return workflowTasks;
    }

	/**
	 * Stores the given list itself, not a copy; null is accepted and returned as is by
	 * getWorkflowTasks.
	 */
	public void setWorkflowTasks(List<WorkflowTaskBean> assignedTasks) {
		this.workflowTasks = assignedTasks;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

}
