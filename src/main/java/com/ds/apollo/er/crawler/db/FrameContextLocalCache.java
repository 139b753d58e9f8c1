/*
 * Caches one started frame context per tenant, created lazily from that tenant's database context
 * and named "<contextId>-<tenant>". Every cached context is closed and forgotten on close(). It
 * uses a plain HashMap and is annotated not thread-safe, so one thread should own each instance.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

@NotThreadSafe
public class FrameContextLocalCache implements Closeable {

  private final String contextId;
  private final boolean updateCtx;
  /**
   * Keyed by tenant name, not by database context object.
   */
  private final Map<String, Context> frameContexts;

  public FrameContextLocalCache(final String contextId, final boolean updateCtx) {
    this.contextId = Strings.requireNotNullOrEmpty( contextId, contextId );
    this.frameContexts = new HashMap<>();
    this.updateCtx = updateCtx;
  }

  @Override
  public void close() throws IOException {
    for( final Context frameContext : this.frameContexts.values() ) {
      frameContext.close();
    }
    // Clearing lets a later getOrCreate open fresh contexts after close().
    this.frameContexts.clear();
  }

  public Context getOrCreate( final TenantDatabaseContext databaseContext ) {
    // A second call for the same tenant returns the cached context even if a different database
    // context is passed. If creation throws, HashMap records nothing, so the next call retries.
    return this.frameContexts.computeIfAbsent( databaseContext.getTenant(), key -> {
      try {
        final Context frameContext = databaseContext.getDatabaseContext().getFrameContext( this.contextId + "-" + databaseContext.getTenant() );
        // Each frame context is started with the update flag given to the constructor.
        frameContext.start( this.updateCtx );
        return frameContext;
      }catch( final MatrixException ex ) {
        throw new RuntimeException( ex.getMessage(), ex );
      }
    } );
  }

}
