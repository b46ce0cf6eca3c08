package com.hp.admin.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Selects configuration rows; a filter without a condition selects all.
 */
public class ConfigFilter {

    private EqualityCondition configTypeCondition;

    /**
     * Returns the condition on the row type, or null.
     */
    public EqualityCondition getConfigTypeCondition() {
        return configTypeCondition;
    }

    /**
     * Sets the condition on the row type.
     */
    public void setConfigTypeCondition(EqualityCondition configTypeCondition) {
        this.configTypeCondition = configTypeCondition;
    }
}
