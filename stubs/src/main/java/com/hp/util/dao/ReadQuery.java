// Stand-in for the controller utility library's data access query type (the library cannot be had here).
package com.hp.util.dao;

/**
 * A query that a data store executes, giving a result of type T.
 *
 * @param <T> type of the result
 */
public interface ReadQuery<T> {

    /**
     * Runs the query against the store that made it.
     */
    T execute();
}
