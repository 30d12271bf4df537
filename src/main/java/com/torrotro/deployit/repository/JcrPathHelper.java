package com.torrotro.deployit.repository;

/**
 * Maps CI ids to repository paths: the id "Environments/dev" is the node "/Environments/dev".
 */
public class JcrPathHelper {

    /**
     * A value that already is an absolute path is returned unchanged, so node paths can be passed
     * where ids are expected.
     */
    public static String getAbsolutePathFromId(String id) {
        return id.startsWith("/") ? id : "/" + id;
    }

    public static String getIdFromAbsolutePath(String path) {
        return path.substring(1);
    }
}
