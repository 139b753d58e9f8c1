/*
 * Per-tenant cache backed by a ConcurrentHashMap, keyed by the tenant that each cached object
 * reports about itself.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.dm.ITenantAware;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@ThreadSafe
public class TenantAwareObjectCache<ObjectType extends ITenantAware> {

    private final ConcurrentMap<String /* tenant */, ObjectType> cache = new ConcurrentHashMap<>();

    public ObjectType get( String tenant ) {
        Strings.requireNotNullOrEmpty( tenant, "tenant" );
        // Returns null when nothing is cached for the tenant.
        return cache.get( tenant );
    }

    public boolean invalidate( String tenant ) {
        Strings.requireNotNullOrEmpty( tenant, "tenant" );
        // True only if an entry was actually removed.
        return cache.remove( tenant ) != null;
    }

    public void put( ObjectType value ) {
        Objects.requireNonNull( value, "value" );
        // Replaces any entry for the same tenant; a null tenant makes the map throw
        // NullPointerException.
        cache.put( value.getTenant(), value );
    }

    public ObjectType compute( String tenant, BiFunction<? super String, ? super ObjectType, ? extends ObjectType> remappingFunction ) {
        Strings.requireNotNullOrEmpty( tenant, "tenant" );
        // Atomic per tenant; the function receives null when nothing is cached, and returning null
        // removes the entry.
        return cache.compute( tenant, remappingFunction );
    }

    public Map<String, ObjectType> asMap() {
        return asMap( aware -> true );
    }

    public Map<String, ObjectType> asMap( Predicate<ObjectType> filterPredicate ) {
        Objects.requireNonNull( filterPredicate, "filterPredicate" );
        // Returns a new map copied from a weakly consistent view, so later cache changes don't
        // show in it and concurrent ones may or may not.
        return cache.entrySet().stream().filter( entry -> filterPredicate.test( entry.getValue() ) ).collect( Collectors.toMap( entry -> entry.getKey(), entry -> entry.getValue() ) );
    }

}
