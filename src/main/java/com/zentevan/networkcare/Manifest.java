package com.zentevan.networkcare;

public final class Manifest {
	public static final class permission {

		/**
		 * Allows an application to receive push notifications
		 */
		public static final String C2D_MESSAGE = "com.zentevan.networkcare.permission.C2D_MESSAGE";
	}
}
