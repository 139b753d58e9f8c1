package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TransactionStatusManager} manages the completed/pushed transactions.
 */
@ThreadSafe
public class TransactionStatusManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionStatusManager.class);

    /**
     * Thread safe map which contains the tenant names and their related physical transactions id. This is used to
     * purge the Transactions from the Event Monitor.
     */
    private final ConcurrentHashMap<String, Set<String>> purgeableTransactionIdsByTenant;

    /**
     * HashMap protected by (external) lock. Used to keep track of the partitions that have been sent to the Event
     * Monitor. Each transaction is divided into partitions and these partitions must all be sent to the Event Monitor
     * in order for the transaction to be ready to be purged.
     */
    private final HashMap<String, Integer> nbSentPartitionsPerTransaction;

    /**
     * Lock used to ensure thread safment.
     */
    private final Object nbSentPartitionsPerTransactionLock = new Object();

    /**
     * Default constructor
     */
    public TransactionStatusManager() {
        purgeableTransactionIdsByTenant = new ConcurrentHashMap<>();
        nbSentPartitionsPerTransaction = new HashMap<>();
    }

    /**
     * This will purge all Transactions that are present in {@link #purgeableTransactionIdsByTenant} from the given
     * {@code eventMonitorName} in the Event Monitor service.
     *
     * @param eventMonitorManager
     * @param tenantDatabaseContextsProvider
     * @param eventMonitorName
     * @return the number of purged transactions
     */
    public int purgeSentTransactionsFromEventMonitor(IEventMonitorManager eventMonitorManager,
            ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String eventMonitorName) {
        int nbPurgedTransactions = 0;
        // Weakly consistent keySet iteration. Tenants added during the loop may or may not be
        // visited.
        for (String tenant : purgeableTransactionIdsByTenant.keySet()) {

            final Set<String> transactionIds = new HashSet<>();
            // The copy is made inside computeIfPresent so it does not race with concurrent adds to
            // the same set.
            purgeableTransactionIdsByTenant.computeIfPresent(tenant, (k, ids) -> {
                transactionIds.addAll(ids);
                return ids;
            });

            if (transactionIds.size() > 0) {
                try {
                    eventMonitorManager.purgeTransactions(tenantDatabaseContextsProvider.getTenantDatabaseContext(tenant),
                            eventMonitorName, transactionIds);
                    // Only the purged ids are removed. Ids registered during the purge call stay
                    // for the next run, and an emptied set drops the tenant entry.
                    purgeableTransactionIdsByTenant.compute(tenant, (k, idList) -> {
                        if (idList == null) {
                            return null;
                        }
                        idList.removeAll(transactionIds);
                        return idList.isEmpty() ? null : idList;
                    });
                    nbPurgedTransactions += transactionIds.size();
                } catch (Exception e) {
                    LOGGER.error("An error happened while purging transactions for tenant '{}' [transactionIds='{}']",
                            tenant, transactionIds.stream().collect(Collectors.joining(",")), e);
                    // A tenant reported as non-existent has all its pending ids dropped, so they
                    // are not retried. Any other failure keeps the ids for the next call.
                    if (e.getMessage() != null && e.getMessage().contains("tenant '" + tenant + "' does not exist")) {
                        purgeableTransactionIdsByTenant.remove(tenant);
                    }
                }
            }
        }
        return nbPurgedTransactions;
    }

    /**
     * Getter
     *
     * @param tenant
     * @return an unmodifiable set of transaction ids
     */
    public Set<String> getSentTransactionsForTenant(String tenant) {
        Set<String> transactions = purgeableTransactionIdsByTenant.get(tenant);
        // Read-only view over the live set, so it reflects later registrations.
        return transactions == null ? Collections.emptySet() : Collections.unmodifiableSet(transactions);
    }

    /**
     * Register {@code transactionId} as sent.
     *
     * @param tenant
     * @param transactionId
     *            the physical transaction id OR the storage transaction id
     */
    public void registerSentTransaction(String tenant, String transactionId) {

        final TransactionIdDetails transactionIdDetails = new TransactionIdDetails(transactionId);

        // Ids with partitions become purgeable only once every partition is sent. Other ids become
        // purgeable at once.
        if (transactionIdDetails.getNbPartitions() > 0) {
            synchronized (nbSentPartitionsPerTransactionLock) {

                // The key includes the tenant, so equal physical ids under different tenants are
                // counted separately.
                String key = tenant + '_' + transactionIdDetails.getPhysicalTransactionId();

                int nbSentPartitionsForTransaction = nbSentPartitionsPerTransaction.computeIfAbsent(key, tr -> 0);

                ++nbSentPartitionsForTransaction;

                LOGGER.debug("Sent '{}/{}' partition(s) for transaction '{}'", nbSentPartitionsForTransaction,
                        transactionIdDetails.getNbPartitions(), transactionIdDetails.getPhysicalTransactionId());

                // With 3 partitions, the third call reaches 3, drops the counter and registers the
                // physical id. A fourth call would start counting again from 1.
                if (nbSentPartitionsForTransaction == transactionIdDetails.getNbPartitions()) {
                    nbSentPartitionsPerTransaction.remove(key);
                    addPurgeableTransactionId(tenant, transactionIdDetails.getPhysicalTransactionId());
                } else {
                    nbSentPartitionsPerTransaction.put(key, nbSentPartitionsForTransaction);
                }
            }

        } else {
            addPurgeableTransactionId(tenant, transactionId);
        }
    }

    /**
     * compute is atomic per tenant, which is what makes mutating the plain HashSet inside it
     * consistent with other compute calls.
     */
    private void addPurgeableTransactionId(String tenant, String transactionId) {
        purgeableTransactionIdsByTenant.compute(tenant, (k, ids) -> {
            final Set<String> set = ids == null ? new HashSet<>() : ids;
            set.add(transactionId);
            return set;
        });
    }
}
