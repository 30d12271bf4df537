/*
 * Looks up the teams defined on a CI, optionally narrowed to a user or to given roles.
 */
package com.torrotro.deployit.security;

import java.util.List;

import org.springframework.security.core.Authentication;

public interface TeamService {

    List<Team> getTeams(String onConfigurationItem);

    List<Team> getTeamsFor(Authentication auth, String onConfigurationItem);

    List<Team> getTeamsFor(Authentication auth, List<Role> roles, String onConfigurationItem);
}
