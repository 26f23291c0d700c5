/*
 * Orders Adapter objects by getRssi(), with the higher value placed first.
 */
package com.quamevan.hhc;

import java.util.Comparator;

public class SortComparator implements Comparator {

	@Override
	public int compare(Object first, Object second) {
		Adapter o1 = (Adapter) first;
		Adapter o2 = (Adapter) second;
		return o2.getRssi() - o1.getRssi();
	}
}
