/*
 * Holds one package's permission mode per op in a TreeMap, plus the same ops as decimal strings in
 * ascending numeric order so that list rows map back to ops by index. The constructors and put
 * keep the two in step: an op enters the list only when it is first stored, and later puts just
 * replace its mode.
 */
package com.ixnerio.androidpmp;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class AppSettings implements Serializable {
	private static final long serialVersionUID = -6825720819535866353L;
	
	private static final Logger logger =  Logger.getLogger(AppSettings.class);
	
	private final TreeMap<Integer, Integer> settings;
	private final List<String> opsInOrder;
	
	public AppSettings() {
		settings = new TreeMap<Integer, Integer>();
		opsInOrder = new LinkedList<String>();
	}
	
	/**
	 * Walks the given map from firstKey to lastKey through higherKey and copies only hookable ops,
	 * so the list comes out already sorted. firstKey throws NoSuchElementException on an empty
	 * map, so the argument must hold at least one entry.
	 */
	public AppSettings(final TreeMap<Integer, Integer> settings) {
		this.settings = new TreeMap<Integer, Integer>();
		this.opsInOrder = new LinkedList<String>();
		Integer op = settings.firstKey();
		while (true) {
			if (Util.isHookableOp(op)) {
				this.settings.put(op, settings.get(op));
				opsInOrder.add(String.valueOf(op));
			}
			if (op == settings.lastKey()) {
				break;
			}
			op = settings.higherKey(op);
		}
	}
	
	public Integer get(final int op) {
		return settings.get(op);
	}
	
	public Set<Integer> getKeys() {
		return settings.keySet();
	}
	
	/**
	 * Admits classic ops as well as hookable ones, and anything else is only logged. A new op goes
	 * into the string list before the first larger number, or at the end; e.g. with [3, 10],
	 * put(5, m) gives [3, 5, 10].
	 */
	public void put(final int op, final int newMode) {
		if (!Util.isHookableOp(op) && !Util.isClassic(op)) {
			logger.w(String.format("Tried to store an unhookable op %s, with %s, in package\n", 
					Util.opToString(op), Util.getReadablePermission(newMode)));
		} else {
			if (!settings.containsKey(op)) {
				boolean inserted = false;
				for (int i = 0; i < opsInOrder.size(); ++i) {
					if (Integer.parseInt(opsInOrder.get(i)) > op) {
						opsInOrder.add(i, String.valueOf(op));
						inserted = true;
						break;
					}
				}
				if (!inserted) {
					opsInOrder.add(String.valueOf(op));
				}
			}
			settings.put(op, newMode);
		}
	}
	
	public int size() {
		return settings.size();
	}
	
	public List<String> getOpsInOrder() {
		return opsInOrder;
	}
	
	public int getOpByIdx(final int position) {
		return Integer.valueOf(opsInOrder.get(position));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((opsInOrder == null) ? 0 : opsInOrder.hashCode());
		result = prime * result + ((settings == null) ? 0 : settings.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppSettings other = (AppSettings) obj;
		if (opsInOrder == null) {
			if (other.opsInOrder != null)
				return false;
		} else if (!opsInOrder.equals(other.opsInOrder))
			return false;
		if (settings == null) {
			if (other.settings != null)
				return false;
		} else if (!settings.equals(other.settings))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "AppSettings [settings=" + settings + ", opsInOrder=" + opsInOrder + "]";
	}
}
