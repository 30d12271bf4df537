/*
 * Static helpers used by the permission editor and lister to handle the stored permission format.
 * Each entry maps a permission name to a comma-joined list of role or team ids, kept in the node's
 * "securityPermissions" map property. The helpers split and join those lists, map roles to ids,
 * and expand an id into its chain of ancestor ids. They also check that a node's declared type is
 * Securable.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrPermissions {

    /**
     * Null gives an empty list. The tokenizer never yields empty tokens, so "a,,b" gives [a, b].
     * Whitespace is kept, so "a, b" gives ["a", " b"].
     */
    public static List<String> splitIds(String principals) {
        List<String> split = new ArrayList<>();
        if (principals == null) {
            return split;
        }
        StringTokenizer tokens = new StringTokenizer(principals, ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (!token.isEmpty()) {
                split.add(token);
            }
        }
        return split;
    }

    /**
     * Each id is parsed as an Integer, so a non-numeric id makes Integer.valueOf throw
     * NumberFormatException.
     */
    @Deprecated
    static List<Integer> splitRoles(String roles) {
        return StreamSupport.stream(splitIds(roles).spliterator(), false).map(Integer::valueOf).collect(Collectors.toList());
    }

    public static String joinIds(Collection<String> ids) {
        return joinIds(ids.stream());
    }

    /**
     * An empty stream joins to an empty string. An id that itself contains a comma would come back
     * as two ids through splitIds.
     */
    public static String joinIds(Stream<String> roles) {
        return roles.collect(Collectors.joining(","));
    }

    /**
     * Keeps the input order and keeps one entry per role, including duplicates.
     */
    static List<String> rolesToIds(Iterable<? extends Role> roles) {
        return StreamSupport.stream(roles.spliterator(), false).map(Role::getId).collect(Collectors.toList());
    }

    /**
     * A null id is keyed as the empty string. Two roles with the same key make Collectors.toMap
     * throw IllegalStateException.
     */
    public static Map<String, Role> buildLookupById(List<Role> roles) {
        return roles.stream().collect(Collectors.toMap(r -> Optional.ofNullable(r.getId()).orElse(""), Function.identity()));
    }

    /**
     * Same as buildLookupById but keyed by name, with the same duplicate-key failure.
     */
    public static Map<String, Role> buildLookupByName(List<Role> roles) {
        return roles.stream().collect(Collectors.toMap(r -> Optional.ofNullable(r.getName()).orElse(""), Function.identity()));
    }

    /**
     * Returns a list of all ids making up a tree on an onConfigurationItem.
     * <p>
     * Example: ("earth/europe/nl") returns ["earth/europe/nl","earth/europe","earth"]
     * <p>
     * Note the fact that the returned list is in reverse order: the list starts at the child and ends at the root
     * This is commonly used as inspecting permissions starts at the child, has the root as last resort for settings.
     *
     * @param onConfigurationItem  The absolute [id] path to make a tree list of
     *
     * @return  A list of absolute [id] paths, in reverse order.
     */
    static List<String> getFullTreeAsSeparateNodesInChildToRootOrder(String onConfigurationItem) {
        // Each slash position cuts off one ancestor prefix. For "a/b/c", the slashes at 1 and 3
        // add "a" and "a/b", then the full id is added, and reversing gives [a/b/c, a/b, a]. An id
        // without a slash gives a one-element list.
        ArrayList<String> list = new ArrayList<>();
        for (int index = onConfigurationItem.indexOf('/'); index > -1; index = onConfigurationItem.indexOf('/', index + 1)) {
            list.add(onConfigurationItem.substring(0, index));
        }
        list.add(onConfigurationItem);
        Collections.reverse(list);
        logger.debug("Split off tree: {} to {}", onConfigurationItem, list);
        return list;
    }

    static Node readSecurable(String securable, Session session) throws RepositoryException {
        Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(securable));
        checkSecurable(node);
        return node;
    }

    /**
     * The type property is read before the check, so a node without it fails on getProperty rather
     * than on the Securable check.
     */
    static void checkSecurable(Node node) throws RepositoryException {
        String type = node.getProperty("$configuration.item.type").getString();
        Checks.checkArgument(isSecurable(node), "Cannot set permission on [%s] because it is not Securable [%s]", JcrPathHelper.getIdFromAbsolutePath(node.getPath()), type);
    }

    /**
     * Securable itself and all of its subtypes count.
     */
    static boolean isSecurable(Node node) throws RepositoryException {
        String type = node.getProperty("$configuration.item.type").getString();
        return Type.valueOf(type).isSubTypeOf(Type.valueOf(Securable.class));
    }

    /**
     * A node without the property yields an empty map, which callers read as no permissions set on
     * that node.
     */
    static Map<String, String> readPermissionMap(Node node) throws RepositoryException {
        Map<String, String> permissions = Maps.newHashMap();
        if (node.hasProperty("securityPermissions")) {
            permissions = JcrUtils.readMap(node.getProperty("securityPermissions"));
        }
        return permissions;
    }

    static void writePermissionMap(Node node, Map<String, String> permissions) throws RepositoryException {
        JcrUtils.writeMap(node, "securityPermissions", permissions);
    }

    /**
     * Returns the permissions that are not applicable to the id, as a filtered view backed by the
     * given collection; an empty result means all of them apply.
     */
    public static Collection<Permission> isApplicableTo(Collection<Permission> values, String id) {
        return Collections2.filter(values, permission -> !permission.isApplicableTo(id));
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrPermissions.class);
}
