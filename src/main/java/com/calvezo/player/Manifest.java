/*
 * Exposes a custom permission name as a constant in a nested permission class.
 */
package com.calvezo.player;

public final class Manifest {
	public static final class permission {
		public static final String WRITE_DATABASE="com.calvezo.permission.provider.WRITE_DATABASE";
	}
}
