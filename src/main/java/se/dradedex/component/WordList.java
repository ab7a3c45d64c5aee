/*
 * Keeps a sorted, lowercased set of words and a list copy built on first request and dropped on
 * each change. Every method synchronizes on the instance. Callers of getList share the same cached
 * list until the next change.
 */
package se.dradedex.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class WordList {

	private List<String> list;
	private Set<String> words = new TreeSet<>();

	public synchronized List<String> getList() {
		if (list == null) {
			list = new ArrayList<>(words);
		}
		return list;
	}

	public synchronized boolean add(String word) {
		boolean changed = words.add(word.toLowerCase());
		if (changed) {
			list = null;
		}
		return changed;
	}

	public synchronized boolean addAll(Collection<String> words) {
		boolean changed = false;
		for (String word : words) {
			if (this.words.add(word.toLowerCase())) {
				changed = true;
			}
		}
		if (changed) {
			list = null;
		}
		return changed;
	}

	public synchronized void clear() {
		words.clear();
		list = null;
	}
}
