/*
 * Lists the stored CIs matching the given search parameters.
 */
package com.torrotro.deployit.repository;

import java.util.List;

public interface RepositoryService {

    List<ConfigurationItemData> list(SearchParameters parameters);
}
