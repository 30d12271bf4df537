/*
 * Lists the ids of stored CIs whose type is the searched one or a subtype. One JCR-SQL2 query
 * fetches every node with the type property, and the class check runs per node in Java, since the
 * query only tests that the property is present.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.query.Query;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lists the CIs, the nodes that carry a type, whose type is a subtype of the searched one.
 */
public class JcrRepositoryService implements RepositoryService {

    private static final String CI_QUERY = "SELECT * FROM [nt:base] WHERE [$configuration.item.type] IS NOT NULL";

    private final JcrTemplate jcrTemplate;

    @Autowired
    public JcrRepositoryService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public List<ConfigurationItemData> list(SearchParameters parameters) {
        // The list is filled inside the callback because the node iterator needs the session,
        // which execute logs out on return.
        return jcrTemplate.execute(session -> {
            List<ConfigurationItemData> cis = new ArrayList<>();
            NodeIterator nodes = session.getWorkspace().getQueryManager().createQuery(CI_QUERY, Query.JCR_SQL2).execute().getNodes();
            while (nodes.hasNext()) {
                Node node = nodes.nextNode();
                // A stored class name that cannot be loaded ends the whole listing with
                // IllegalArgumentException.
                if (Type.valueOf(node.getProperty("$configuration.item.type").getString()).isSubTypeOf(parameters.getType())) {
                    cis.add(new ConfigurationItemData(JcrPathHelper.getIdFromAbsolutePath(node.getPath())));
                }
            }
            return cis;
        });
    }
}
