/*
 * Maps a numeric task id to the URL string to use.
 */
package com.brisato.lib.utils;

public interface UrlProvider {

	String getUrl(int taskId);
}
