package com.pelmerio.commons.util;

/**
 * Knuth-Morris-Pratt search of a byte pattern.
 */
public class KMPSearch {

	private byte[] pattern;
	private int[] failure;

	public KMPSearch(byte[] pattern) {
		this.pattern = pattern;
		// failure[i] = length of the longest proper prefix of pattern[0..i] that is also its suffix
		this.failure = new int[pattern.length];
		for(int i=1, j=0; i<pattern.length; i++) {
			while(j>0 && pattern[i]!=pattern[j]) {
				j = failure[j-1];
			}
			if(pattern[i]==pattern[j]) {
				j++;
			}
			failure[i] = j;
		}
	}

	public byte[] getPattern() {
		return pattern;
	}

	/**
	 * Returns the absolute index in data of the first match within data[offset..offset+length[,
	 * or -1 when there is none.
	 */
	public int indexOf(byte[] data, int offset, int length) {
		int j = 0;
		for(int i=offset; i<offset+length; i++) {
			while(j>0 && data[i]!=pattern[j]) {
				j = failure[j-1];
			}
			if(data[i]==pattern[j]) {
				j++;
			}
			if(j==pattern.length) {
				return i-pattern.length+1;
			}
		}
		return -1;
	}
}
