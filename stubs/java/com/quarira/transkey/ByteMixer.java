package com.quarira.transkey;

/**
 * Stand-in for the TransKey library's byte mixer (its algorithm is not in this copy): the
 * device key is the two inputs' bytes XOR-ed together.
 */
public class ByteMixer {
	public static void mix(byte[] pOut, byte[] pA, byte[] pB, int pLength) {
		for (int i = 0; i < pLength; i++) {
			pOut[i] = (byte) (pA[i] ^ pB[i]);
		}
	}
}
