/*
 * Holds the permission string constant for cloud-to-device messages in this package's namespace.
 */
package com.dorvera.quariza.ru;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dorvera.quariza.ru.permission.C2D_MESSAGE";
	}
}
