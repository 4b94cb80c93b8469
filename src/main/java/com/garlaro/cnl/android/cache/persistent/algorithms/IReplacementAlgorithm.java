package com.garlaro.cnl.android.cache.persistent.algorithms;

import java.io.File;

/**
 * This decides which cached files to delete and keeps its recency state on disk.
 */
public interface IReplacementAlgorithm {
	/**
	 * Remove some files to add a new one
	 * @param rootFolder - cache folder in which algorithm should be implemented
	 * @param spaceNeeded - available space needed
	 */
	void prepareSpace(File rootFolder, long spaceNeeded);
	/**
	 * Records an access to the given cache item.
	 * @param key - key of last retrieved item
	 */
	void handleAccess(String key);
	/**
	 * Loads current algorithm state from cache folder
	 * @param rootFolder - cache folder to read from
	 */
	void readState(File rootFolder);
	/**
	 * Saves current algorithm state to cache folder
	 * @param rootFolder - cache folder to save to
	 */
	void saveState(File rootFolder);
}
