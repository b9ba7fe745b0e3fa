/*
 * Groups two 64-bit constants in a class that cannot be instantiated.
 */
package org.zalvavo.random;

public class MurmurHashConstants {
	
	//not instantiable
	private MurmurHashConstants() {}
	
	/**
	 * The l suffix is required because these hex literals exceed int range.
	 */
	public static final long CONSTANT_A = 0xff51afd7ed558ccdl;
	public static final long CONSTANT_B = 0xc4ceb9fe1a85ec53l;

}
