/*
 * Builds the $configuration node and its four child nodes; existing nodes are reused, so calling
 * it again is harmless.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;

import javax.jcr.Node;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Creates, when absent, the configuration nodes that the security services read.
 */
public class JcrConfigurationNodes {

    public static void createIfAbsent(JcrTemplate jcrTemplate) {
        jcrTemplate.execute(session -> {
            Node configuration = JcrUtils.getOrAddNode(session.getRootNode(), "$configuration");
            for (String name : new String[] {"roles", "roleAssignments", "security", "users"}) {
                JcrUtils.getOrAddNode(configuration, name);
            }
            // Saving is needed because the template logs the session out right after, dropping
            // unsaved changes.
            session.save();
            return null;
        });
    }
}
