// Stand-in for the repository host: the global properties (defaults, overridden by system properties of the same name).
package stubs.repo.svc;

import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;

public class GlobalPropertiesFactoryBean implements FactoryBean<Properties> {

    private Properties defaults = new Properties();
    private Properties properties;

    public void setDefaults(Properties defaults) {
        this.defaults = defaults;
    }

    @Override
    public synchronized Properties getObject() {
        if (properties == null) {
            // Only the defaults and system properties are read; the real repository also loads
            // alfresco-global.properties.
            properties = new Properties();
            properties.putAll(defaults);
            for (String name : System.getProperties().stringPropertyNames()) {
                properties.setProperty(name, System.getProperty(name));
            }
        }
        return properties;
    }

    @Override
    public Class<?> getObjectType() {
        return Properties.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
