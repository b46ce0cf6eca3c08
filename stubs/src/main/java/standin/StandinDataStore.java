// Stand-in for the application's data store and query services (handed in by the component framework, not to
// be had here): an in-memory configuration table whose rows get ids, and a filters table.
package standin;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.api.NotFoundException;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.util.dao.ReadQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The MvDataStoreService and MvQueryService stand-in.
 */
public class StandinDataStore implements MvDataStoreService, MvQueryService {

    private final List<ConfigDTO> configs = new ArrayList<>();
    private final List<FiltersDTO> filters = new ArrayList<>();
    private long nextId = 1;

    /**
     * Adds a row to the filters table.
     */
    public synchronized void addFilter(FiltersDTO filter) {
        filters.add(filter);
    }

    @Override
    public synchronized <T> T execute(ReadQuery<T> query) {
        return query.execute();
    }

    @Override
    public ReadQuery<ConfigDTO> createAddConfigQuery(ConfigDTO config) {
        return () -> {
            ConfigDTO row = copy(nextId++, config);
            configs.add(row);
            return row;
        };
    }

    @Override
    public ReadQuery<ConfigDTO> createUpdateConfigQuery(ConfigDTO config) {
        return () -> {
            for (int i = 0; i < configs.size(); i++) {
                if (configs.get(i).getId().equals(config.getId())) {
                    configs.set(i, copy(config.getId(), config));
                    return configs.get(i);
                }
            }
            throw new NotFoundException("No config row " + config.getId());
        };
    }

    @Override
    public ReadQuery<List<ConfigDTO>> createFindConfigQuery(ConfigFilter filter, Object sort) {
        return () -> {
            List<ConfigDTO> found = new ArrayList<>();
            for (ConfigDTO row : configs) {
                if (filter == null || filter.getConfigTypeCondition() == null
                        || filter.getConfigTypeCondition().matches(row.type())) {
                    found.add(copy(row.getId(), row));
                }
            }
            return found;
        };
    }

    @Override
    public ReadQuery<List<FiltersDTO>> createFindFiltersQuery(Object filter, Object sort) {
        return () -> new ArrayList<>(filters);
    }

    private static ConfigDTO copy(Long id, ConfigDTO from) {
        ConfigDTO row = new ConfigDTO(id);
        row.type(from.type());
        row.content(from.content());
        return row;
    }
}
