package VFD;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Named as factoryClass in jpos.xml. Creates the service class that the entry's serviceClass
 * names and hands it the entry.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory {

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        try {
            String serviceClass = (String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
            DeviceService service = (DeviceService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
            service.setJposEntry(entry);
            return service;
        } catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service for " + logicalName, e);
        }
    }
}
