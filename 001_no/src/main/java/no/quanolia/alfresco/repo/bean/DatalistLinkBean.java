package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A link to a data list or query list of a site: its title as label, its URL and its description.
 */
public class DatalistLinkBean implements Serializable {

	private static final long serialVersionUID = -6620843155912046530L;

	/**
	 * Orders links by label; a null label comes first.
	 */
	public static final Comparator<DatalistLinkBean> DatalistLinkBeanComparator = new Comparator<DatalistLinkBean>() {
		@Override
		public int compare(DatalistLinkBean lvb1, DatalistLinkBean lvb2) {
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
			String label1 = lvb1.getLabel();
			String label2 = lvb2.getLabel();
			if (label1 == null) {
				// Two null labels compare as equal.
				return (label2 == null) ? 0 : -1;
			}
			return (label2 == null) ? 1 : label1.compareTo(label2);
		}
	};

	private final String label;
	private final String url;
	private final String description;

	public DatalistLinkBean(String label, String url, String description) {
		this.label = label;
		this.url = url;
		this.description = description;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}
}
