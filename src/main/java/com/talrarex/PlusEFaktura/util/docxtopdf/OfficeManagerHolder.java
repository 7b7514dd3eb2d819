/*
 * Lazily creates one holder, whose constructor builds a jodconverter office manager from the
 * external configuration first and from the default one only if that throws. The manager is kept
 * in a static field and read through getOfficeManager.
 */
package com.talrarex.PlusEFaktura.util.docxtopdf;

import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.ExternalOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;

/**
 * <b>OfficeManagerHolder</b> holds a shared {@link org.artofsolving.jodconverter.office.OfficeManager}, built from the external office manager configuration or, if that fails, from the default one.
 *
 */
public class OfficeManagerHolder {

    public static Logger log = Logger.getLogger(OfficeManagerHolder.class);

    private static OfficeManagerHolder INSTANCE;
    /**
     * Stays null when both configurations fail, so callers must handle a null manager.
     */
    private static OfficeManager OFFICE_MANAGER;

    private OfficeManagerHolder() {
        try {
            OFFICE_MANAGER = new ExternalOfficeManagerConfiguration().buildOfficeManager();
        } catch (Exception externalOfficeManagerConfigurationException) {
            log.error(externalOfficeManagerConfigurationException.getMessage(), externalOfficeManagerConfigurationException);
            try {
                // Reached only after the external build threw; that error has already been logged.
                OFFICE_MANAGER = new DefaultOfficeManagerConfiguration().buildOfficeManager();
            } catch (Exception defaultOfficeManagerConfigurationException) {
                log.error(defaultOfficeManagerConfigurationException.getMessage(), defaultOfficeManagerConfigurationException);
            }

        }
    }

    public static OfficeManagerHolder getInstance() {
        // The first call runs the constructor and later calls reuse its result, so a failed build
        // is not retried.
        if (INSTANCE == null) {
            INSTANCE = new OfficeManagerHolder();
        }
        return INSTANCE;
    }

    public OfficeManager getOfficeManager() {
        return OFFICE_MANAGER;
    }
}
