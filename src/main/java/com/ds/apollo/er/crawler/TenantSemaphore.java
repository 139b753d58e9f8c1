/*
 * Wraps a fair single-permit semaphore that marks whether one tenant's slot is taken.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.concurrent.Semaphore;

class TenantSemaphore {

    private final String tenant;
    private final Semaphore semaphore;

    public TenantSemaphore(final String tenant) {
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
        this.semaphore = new Semaphore(1, true); // Single permit, fair
    }

    public String getTenant() {
        return tenant;
    }

    public boolean tryAcquire() {
        // The no-argument tryAcquire takes a free permit at once, even if other threads are
        // queued, so fairness does not apply to it.
        return semaphore.tryAcquire();
    }

    public boolean isAcquired() {
        // This is true while the one permit is taken; extra releases raise the count above one and
        // it stays false.
        return semaphore.availablePermits() <= 0;
    }

    public void acquire() throws InterruptedException {
        semaphore.acquire();
    }

    public void release() {
        semaphore.release();
    }
}
