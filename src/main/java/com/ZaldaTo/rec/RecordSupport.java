/*
 * Serializable bean pairing an integer hardware-support value with a device name; the nested
 * RecordSupportResult binds the shared Result wrapper to this type so callers can pass it around
 * as one typed result.
 */
package com.ZaldaTo.rec;

import com.ZaldaTo.common.utils.Result;

import java.io.Serializable;

public class RecordSupport implements Serializable {

	private static final long serialVersionUID = 837889477309759259L;

	private int hw_support;

	private String devicename;
	
	public int getHw_support() {
		return hw_support;
	}

	public void setHw_support(int hw_support) {
		this.hw_support = hw_support;
	}

	public String getDevicename() {
		return devicename;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}

	public static class RecordSupportResult extends Result<RecordSupport> {}
}
