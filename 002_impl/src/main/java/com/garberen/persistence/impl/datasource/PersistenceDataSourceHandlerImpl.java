/*
 * Caches one DataSource per endpoint string across every instance of the handler, holding each
 * only through a weak reference so that an unused DataSource can be garbage collected.
 * getDataSource builds and caches a DataSource when the endpoint has no entry; otherwise it reuses
 * the cached one unless that has been cleared, in which case it removes the stale entry and
 * retries. A daemon thread, started lazily on first creation, takes collected references from the
 * shared queue, removes their map entries and closes a connection from any DataSource it can still
 * reach.
 */
package com.garberen.persistence.impl.datasource;

import com.garberen.cred.CredProvider;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.garberen.persistence.datasource.PersistenceDataSourceHandler;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceDataSourceHandlerImpl implements PersistenceDataSourceHandler {
    private static final Logger LOG = LoggerFactory.getLogger(PersistenceDataSourceHandlerImpl.class);

    /**
     * Remembers the endpoint key so the cleanup thread can find the map entry once the referent is
     * gone.
     */
    private static class DataSourceWeakReference extends WeakReference<DataSource> {
        private String _endpoint;
        public DataSourceWeakReference(String endpoint, DataSource dataSource, ReferenceQueue<DataSource> queue) {
            super(dataSource, queue);
            _endpoint = endpoint;
        }

        public String getEndpoint() {
            return _endpoint;
        }
    }
        
    /**
     * Static, so all handler instances share one cache, one queue and one cleanup thread.
     */
    private static Map<String, DataSourceWeakReference> _dataSources = Collections.synchronizedMap(new HashMap<>());
    private static ReferenceQueue<DataSource> _dataSourceCleanupQueue =
        new ReferenceQueue<>();
    private static Thread _cleanupThread = null;
    /**
     * Synchronized on the class and guarded by the null check, so repeated calls start at most one
     * thread; it is called from inside computeIfAbsent before the first DataSource is built.
     */
    private static synchronized void startCleanupThread() {
        if ( null != _cleanupThread ) return;
        Thread thread = new Thread(){
                public void run() {
                    // An unexpected exception is logged and ends the thread; _cleanupThread stays
                    // set, so no replacement is started.
                    try {
                        runWithException();
                    } catch (Exception ex) {
                        LOG.error(ex.getMessage(), ex);
                    }
                }
                private void runWithException() {
                    while (true) {
                        DataSourceWeakReference ref;
                        try {
                            // Blocks until the garbage collector enqueues a reference; an
                            // interrupt ends the thread.
                            ref = (DataSourceWeakReference)_dataSourceCleanupQueue.remove();
                        } catch ( InterruptedException ex ) {
                            return;
                        }
                        DataSource dataSource;
                        // Synchronize on the reference so getDataSource() does not
                        // read it while it is being cleared.
                        synchronized ( ref ) {
                            dataSource = ref.get();
                            ref.clear();
                        }
                        // The two-argument remove drops the entry only if it still maps to this
                        // exact reference, so a newer DataSource cached for the same endpoint is
                        // kept.
                        _dataSources.remove(ref.getEndpoint(), ref);
                        // A reference that is already empty leaves nothing to close.
                        if ( null == dataSource ) continue;
                        try {
                            dataSource.getConnection().close();
                        } catch (Exception ex) {
                            LOG.error("Error shutting down DataSource: "+ex.getMessage(), ex);
                        }
                    }
                }
            };
        // A daemon thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.setName("DataSource.dataSourceCleanupQueue");
        thread.start();
        _cleanupThread = thread;
    }

    @Override
    public DataSource getDataSource(PersistenceDataSource persistenceDataSource, CredProvider credProvider, URI endpoint) {
        // DataSources are cached per endpoint through weak references; entries are
        // dropped by the cleanup thread once their DataSource is collected.
        AtomicReference<DataSource> dataSourceRef = new AtomicReference<>();
        // dataSourceRef is set only by the creating lambda, so after computeIfAbsent it is
        // non-null exactly when this pass built the DataSource; an AtomicReference is used because
        // a lambda can capture only effectively final locals.
        while ( true ) {
            // Collections.synchronizedMap runs computeIfAbsent under the map's lock, so building a
            // DataSource blocks lookups for every endpoint until it returns.
            DataSourceWeakReference ref = _dataSources.computeIfAbsent(endpoint.toString(), (key) -> {
                    startCleanupThread();
                    DataSource dataSource = persistenceDataSource.getDataSource(credProvider, endpoint);
                    dataSourceRef.set(dataSource);
                    return new DataSourceWeakReference(key, dataSource,
                                                       _dataSourceCleanupQueue);
                });
            // An existing entry was found: use its DataSource, or drop the
            // entry and retry if the reference has already been cleared.
            if ( null == dataSourceRef.get() ) {
                synchronized ( ref ) {
                    dataSourceRef.set(ref.get());
                }
                if ( null == dataSourceRef.get() ) {
                    // Removing only this stale reference lets the next pass build a fresh
                    // DataSource for the endpoint.
                    _dataSources.remove(ref.getEndpoint(), ref);
                    continue;
                }
            }
            return dataSourceRef.get();
        }
    }
}
