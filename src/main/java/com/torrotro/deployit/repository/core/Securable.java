package com.torrotro.deployit.repository.core;

/**
 * Marks a CI type on which permissions can be set.
 */
public interface Securable {
}
