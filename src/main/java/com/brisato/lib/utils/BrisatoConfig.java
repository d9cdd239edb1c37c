package com.brisato.lib.utils;

public class BrisatoConfig {

	private static BrisatoConfig sInstance;

	/** Sent as the "driver" parameter of every task. */
	public boolean IS_DRIVER = false;

	private BrisatoConfig() {
	}

	public static synchronized BrisatoConfig getInstance() {
		if (sInstance == null) {
			sInstance = new BrisatoConfig();
		}
		return sInstance;
	}
}
