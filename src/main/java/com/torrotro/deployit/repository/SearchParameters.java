/*
 * Holds the type a CI listing filters on; setType returns this for chaining.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

public class SearchParameters {

    private Type type;

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public Type getType() {
        return type;
    }
}
