// Stand-in for the repository host: hands the batch processor its work, one batch at a time.
package org.alfresco.repo.batch;

import java.util.Collection;

public interface BatchProcessWorkProvider<T> {

    /** An estimate of the number of entries, for progress reporting. */
    int getTotalEstimatedWorkSize();

    /** The next entries; an empty collection ends the work. */
    Collection<T> getNextWork();
}
