/*
 * Singleton predicate that judges whether a TenantDatabaseContext can be reused.
 */
package com.ds.apollo.er.crawler.db.tenant;

import java.util.function.Predicate;

enum TenantDatabaseContextValidPredicate implements Predicate<TenantDatabaseContext>
{
    INSTANCE;

    /**
     * @return <code>true</code> if <code>databaseContext</code> <strong>seems</strong> valid and
     *         <code>false</code> otherwise
     */
    @Override
    public boolean test(TenantDatabaseContext databaseContext)
    {
        // A null context fails the test; any other context is judged by its own
        // checkContextIsValid.
        if (databaseContext == null)
        {
            return false;
        }

        return databaseContext.checkContextIsValid();
    }
}
