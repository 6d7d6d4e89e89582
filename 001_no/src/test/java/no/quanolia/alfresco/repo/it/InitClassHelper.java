package no.quanolia.alfresco.repo.it;

import org.junit.Test;

/**
 * Class helper to init class on first test in a test suite.
 */
public class InitClassHelper {

    /**
     * Set once the first setup has run; reset only by resetTestsDone.
     */
    private boolean classInitialized;
    private int testsDone;
    private final int testsAvailable;

    /**
     *
     * @param classUsed The class which you want to call init on.
     */
    public InitClassHelper(Class classUsed) {
        this.testsAvailable = AbstractLyseRepoIntegrationTest.countMethodsWithAnnotation(classUsed, Test.class);
        // Counting starts at 1, so allTestsDone is true when this count reaches the number of test
        // methods.
        this.testsDone = 1;
        this.classInitialized = false;
    }

    public void disableNotNeededInBeforeClass() {
        classInitialized = true;
    }

    /**
     * Increase count without resetting.
     */
    public void increaseTestsDone() {
        testsDone++;
    }

    /**
     * Starts counter over.
     */
    public void resetTestsDone() {
        classInitialized = false;
        testsDone = 1;
    }

    /**
     * Uses exact equality, so an unbalanced series of increaseTestsDone calls can skip past the
     * total and never report true.
     */
    public boolean allTestsDone() {
        return testsDone == testsAvailable;
    }
    
    public int counter() {
    	return testsDone;
    }

    public boolean isClassInitialzed() {
        return classInitialized;
    }

    public int numberOfTests() {
        return testsAvailable;
    }
}
