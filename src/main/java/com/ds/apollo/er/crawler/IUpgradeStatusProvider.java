package com.ds.apollo.er.crawler;

/**
 * Upgrade status:
 * <ul>
 * <li>if {@code true}, everything is upgraded, and we can do the processing
 * (start a crawl, initialize a crawl (retrieve the crawl end point)), crawl</li>
 * <li>if {@code false} the upgrade tasks is performed, so cannot do the
 * processing (retrieve the crawl end point, crawl)</li>
 * </ul>
 */
public interface IUpgradeStatusProvider {

    boolean isUpgradeDone();

    boolean isUpgradeDone( String tenant );

    /**
     * Both waits block until the upgrade is done, globally or for one tenant, and an interrupt
     * ends them.
     */
    void waitUntilUpgradeDone() throws InterruptedException;

    void waitUntilUpgradeDone( String tenant ) throws InterruptedException;

}
