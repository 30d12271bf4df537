/*
 * Result of a CI listing, carrying only the CI's id without leading slash.
 */
package com.torrotro.deployit.repository;

public class ConfigurationItemData {

    private final String id;

    public ConfigurationItemData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
