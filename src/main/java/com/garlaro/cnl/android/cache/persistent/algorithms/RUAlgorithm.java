/*
 * Keeps a map from cache file name to an increasing access number and persists it in a
 * "stack_state" file inside the cache folder. saveState writes the names of existing files oldest
 * first. readState renumbers them in that file order, so relative recency survives a restart.
 * cleanUnlistedFiles frees space from untracked files before subclasses evict tracked ones.
 */
package com.garlaro.cnl.android.cache.persistent.algorithms;

import com.garlaro.cnl.android.qaccelerator.QA;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public abstract class RUAlgorithm implements IReplacementAlgorithm {
	/**
	 * A higher value means a more recent access. Each value is taken from hitCount, which then
	 * advances, so no two keys share a value.
	 */
	protected Map<String, Integer> stack = new HashMap<String, Integer>();
	protected int hitCount = 0;
	@Override
	public void handleAccess(String key) {
		if (stack.containsKey(key)) {
			stack.remove(key);
		} 
		// Re-accessing a key replaces its number: accesses a, b, a leave a=2 and b=1, so a becomes
		// the newest.
		stack.put(key, hitCount); hitCount++;
	}
	@Override
	public void readState(File rootFolder) {
		File f = new File(rootFolder, "stack_state"); if (!f.exists()) return;
		// Records are fixed 32-byte names with no separator, so a 96-byte file gives 3 entries.
		// saveState writes keys raw, so the round trip holds only for keys that are exactly 32
		// bytes long.
		int itemsCount = (int) f.length() / 32;

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			for(int i=0; i<itemsCount; i++) {
				byte [] record = new byte[32]; fin.read(record);
				String fileName = new String(record);
				stack.put(fileName, hitCount++);
			}
			QA.ix("Items read: " + itemsCount);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fin != null) fin.close();  } catch (IOException e) { e.printStackTrace(); }
		}		
	}
	@Override
	public void saveState(File rootFolder) {
		FileOutputStream fout = null;
		try {
			File f = new File(rootFolder, "stack_state");
			if (f.exists()) f.delete();
			fout = new FileOutputStream(f);

			TreeSet<Integer> sortedNumbers = new TreeSet<Integer>(stack.values());
			for (Integer item : sortedNumbers) {
				Iterator<Map.Entry<String, Integer>> iter = stack.entrySet().iterator();
				while(iter.hasNext()) {Map.Entry<String, Integer> entry = iter.next();
					if(entry.getValue().equals(item)) {
						String key = entry.getKey();
						File dFile = new File(rootFolder, key);
						if (dFile.exists()) fout.write(key.getBytes());
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (fout != null) { fout.flush(); fout.close(); } } catch (IOException e) { e.printStackTrace(); }
		}
	}
	/**
	 * Deletes files the map does not track, except ".nomedia", until the need is met. It returns
	 * the bytes still needed, and only successful deletes count toward that number.
	 */
	protected long cleanUnlistedFiles(File rootFolder, long spaceNeeded) {
		long spaceLeft = spaceNeeded;
		File unlistedFiles[] = rootFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return (!file.getName().equals(".nomedia") && !stack.containsKey(file.getName()));
			}
		});
		if (unlistedFiles != null && unlistedFiles.length > 0) {
			int fileIndex = 0;
			do {
				long fileSize = unlistedFiles[fileIndex].length();
				if (unlistedFiles[fileIndex].delete()) spaceLeft -= fileSize;
				fileIndex++;
			} while (spaceLeft > 0 && fileIndex < unlistedFiles.length);
		}
		return spaceLeft;
	}
}
