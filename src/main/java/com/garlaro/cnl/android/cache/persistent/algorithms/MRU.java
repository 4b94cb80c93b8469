/*
 * Evicts the most recently used cache files until the requested number of bytes has been freed.
 * Untracked files are deleted first through the shared cleanup, and then tracked keys are deleted
 * from the highest access number downward.
 */
package com.garlaro.cnl.android.cache.persistent.algorithms;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class MRU extends RUAlgorithm {
	@Override
	public void prepareSpace(File rootFolder, long spaceNeeded) {
		long spaceLeft = cleanUnlistedFiles(rootFolder, spaceNeeded);
		if (spaceLeft <= 0) return;
		TreeSet<Integer> sortedNumbers = new TreeSet<Integer>(stack.values());
		do {
			try {
				// last() picks the newest access: with numbers {3, 7, 9}, the key numbered 9 is
				// deleted first, then 7.
				Integer candidate = sortedNumbers.last(); sortedNumbers.remove(candidate);
				Iterator<Map.Entry<String, Integer>> iter = stack.entrySet().iterator();
				while(iter.hasNext()) {Map.Entry<String, Integer> entry = iter.next();
					if(entry.getValue().equals(candidate)) {
						File dFile = new File(rootFolder, entry.getKey());
						if (dFile.exists()) {
							long fileSize = dFile.length();
							if (dFile.delete()) spaceLeft -= fileSize;
						}
					}
				}
			} catch (NoSuchElementException e) {
				/* Do nothing */
			}
		} while (spaceLeft>0 && sortedNumbers.size()!=0);
	}
}
