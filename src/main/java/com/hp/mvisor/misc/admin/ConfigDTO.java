package com.hp.mvisor.misc.admin;

/**
 * A row of the configuration table: its id, type and content.
 */
public class ConfigDTO {

    private Long id;
    private String type;
    private String content;

    /**
     * Creates a row that the store has not yet given an id.
     */
    public ConfigDTO() {
    }

    /**
     * Creates a row with the given id.
     */
    public ConfigDTO(Long id) {
        this.id = id;
    }

    /**
     * Returns the row's id.
     */
    public Long getId() {
        return id;
    }

    /**
     * Returns the row's type.
     */
    public String type() {
        return type;
    }

    /**
     * Sets the row's type.
     */
    public void type(String type) {
        this.type = type;
    }

    /**
     * Returns the row's content.
     */
    public String content() {
        return content;
    }

    /**
     * Sets the row's content.
     */
    public void content(String content) {
        this.content = content;
    }
}
