/*
 * Marker interface with no methods of its own.
 */
package com.brisato.lib.utils;

public interface TaskEventListener {
}
