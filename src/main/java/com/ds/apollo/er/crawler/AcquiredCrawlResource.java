package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link AcquiredCrawlResource} represents an acquired tenant's crawl resource
 * in the context of an execution flow
 */
public class AcquiredCrawlResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AcquiredCrawlResource.class);

    private final CrawlResource crawlResource;
    private final Reference<ICrawlEndPoint> crawlEndPointRef;

    public AcquiredCrawlResource(final CrawlResource crawlResource, final Reference<ICrawlEndPoint> crawlEndPointRef) {
        this.crawlResource = Objects.requireNonNull(crawlResource, "crawlResource");
        this.crawlEndPointRef = Objects.requireNonNull(crawlEndPointRef, "crawlEndPointRef");
    }

    public ICrawlEndPoint getCrawlEndPoint() {

        return this.crawlEndPointRef.get();
    }

    public String getTenant() {

        return this.crawlResource.getTenant();
    }

    /**
     * Releases the end point reference first and the tenant semaphore last. A failure while
     * releasing the reference is only logged, so the tenant is still freed for the next acquirer.
     */
    public void release() {

        try {

            this.crawlEndPointRef.release();

        }
        catch (Exception ex) {

            // Close errors are logged but otherwise ignored, any unexpected condition must be
            // handled within the close of the reference

            LOGGER.error("An error happened while releasing crawl end point ref: '{}'",
                    ex.getMessage(), ex);
        }

        // This must run even when the reference release failed. Otherwise the tenant would stay
        // acquired.
        this.crawlResource.release();
    }
}
