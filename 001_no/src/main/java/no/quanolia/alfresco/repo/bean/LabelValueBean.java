package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;

/**
 * A label shown to the user and the value behind it. Two beans are equal when both label and value
 * are equal, so a set of beans holds each pair once.
 */
public class LabelValueBean implements Serializable {

	private static final long serialVersionUID = 5310964180395207416L;

	private final String label;
	private final String value;

	public LabelValueBean(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LabelValueBean)) {
			return false;
		}
		LabelValueBean other = (LabelValueBean) obj;
		// A null label or value equals only null.
		return (label == null ? other.label == null : label.equals(other.label))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		int result = (label == null) ? 0 : label.hashCode();
		// Uses the same two fields as equals, so equal beans hash alike. Null label and null value
		// give 0.
		return 31 * result + ((value == null) ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		// A null part shows as "null", e.g. "x=null".
		return label + "=" + value;
	}
}
