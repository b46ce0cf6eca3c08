package com.hp.mvisor.dao.api;

import com.hp.util.dao.ReadQuery;

/**
 * The application's data store.
 */
public interface MvDataStoreService {

    /**
     * Runs a query made by MvQueryService and returns its result.
     */
    <T> T execute(ReadQuery<T> query);
}
