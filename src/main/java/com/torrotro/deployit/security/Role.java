package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.List;

/**
 * A role and the principals that hold it. A new role has no id yet (null or "-1").
 */
public class Role {

    private String id;
    private final String name;
    private final List<String> principals = new ArrayList<>();

    public Role(String name) {
        this(null, name);
    }

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<String> getPrincipals() {
        return principals;
    }

    @Override
    public String toString() {
        return name;
    }
}
