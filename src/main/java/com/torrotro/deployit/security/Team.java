package com.torrotro.deployit.security;

import java.util.List;

/**
 * A team on a CI: its members are principals and the holders of the named roles.
 */
public class Team extends Role {

    private final List<String> roles;

    public Team(String id, String name, List<String> roles, List<String> principals) {
        super(id, name);
        this.roles = roles;
        getPrincipals().addAll(principals);
    }

    /**
     * @return the names of the roles whose holders are in the team
     */
    public List<String> getRoles() {
        return roles;
    }
}
