package no.quanolia.alfresco.repo.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the repository's Spring context for code that Spring does not create, such as workflow
 * listeners. Defined once as a bean; the context hands itself over when the bean is created.
 */
public class ApplicationContextHolder implements ApplicationContextAware {

    /**
     * Static, so code that Spring does not create can reach it. Null until the bean has been
     * created.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // A second holder bean would replace the context kept here.
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

}
