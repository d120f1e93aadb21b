/*
 * Holds the seed that the DalvaZa constructors set and the key that decrypt uses.
 */
package com.dalvaza;

import java.io.Serializable;

public class CipherConfig implements Serializable {
	String seed;
	byte[] key;
}
