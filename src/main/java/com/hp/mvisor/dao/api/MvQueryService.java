package com.hp.mvisor.dao.api;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.util.dao.ReadQuery;

import java.util.List;

/**
 * Makes the queries that MvDataStoreService runs.
 */
public interface MvQueryService {

    /**
     * Returns a query that adds the row and gives it back with its new id.
     */
    ReadQuery<ConfigDTO> createAddConfigQuery(ConfigDTO config);

    /**
     * Returns a query that replaces the type and content of the row with the same id.
     */
    ReadQuery<ConfigDTO> createUpdateConfigQuery(ConfigDTO config);

    /**
     * Returns a query that finds the rows the filter selects; the sort may be null.
     */
    ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter filter, Object sort);

    /**
     * Returns a query that finds the rows of the filters table; filter and sort may be null.
     */
    ReadQuery<List<FiltersDTO>> createFindFiltersQuery(Object filter, Object sort);
}
