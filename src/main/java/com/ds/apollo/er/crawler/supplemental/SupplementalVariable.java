package com.ds.apollo.er.crawler.supplemental;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The environment variables of the on-premise ("supplemental") installation of the ER crawler, named like
 * {@link com.ds.apollo.er.crawler.CrawlerVariable}'s: <code>"ER_CRAWLER_" + name()</code>.
 */
public final class SupplementalVariable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SupplementalVariable.class);

    private SupplementalVariable() {
    }

    public enum StrVariable {

        /**
         * <code>ER_CRAWLER_HOME</code>: the folder of the on-premise installation, which holds
         * {@value SupplementalConfigurationHelper#CONFIGURATION_FILE_NAME} and the crawler's configuration folder. The
         * crawl services start on-premise only if it is defined.
         */
        HOME;

        public String getName() {
            return "ER_CRAWLER_" + name();
        }

        /**
         * @return the variable's value, or <code>null</code> if it is not defined or can't be read
         */
        public String getValue() {
            try {
                return System.getenv(getName());
            } catch (final Exception e) { // Catch Exception instead of SecurityException (can be thrown by System.getenv())
                SupplementalVariable.LOGGER.warn("An error happened while retrieving environment variable '{}' value.",
                        getName());
                return null;
            }
        }

        public boolean isDefined() {
            return getValue() != null;
        }
    }
}
