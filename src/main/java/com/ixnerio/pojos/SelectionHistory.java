/*
 * A record that Jackson writes field by field, private fields included; the empty private
 * constructor lets Jackson build one when reading it back.
 */
package com.ixnerio.pojos;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * One choice of a mode for an op, as appended to pmpJsonExtra.json. selectedFrom is
 * OpsPermissionDatabase.SELECTED_FROM_INSIDE_APP or SELECTED_FROM_NOTIFICATIONS.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SelectionHistory {

	private String packageName;
	private String appName;
	private String versionName;
	private int dataType;
	private int mode;
	private int selectedFrom;
	private long currentTimestamp;

	@SuppressWarnings("unused")
	private SelectionHistory() {
	}

	public SelectionHistory(String packageName, String appName, String versionName, int op,
			int mode, int selectedFrom) {
		this.packageName = packageName;
		this.appName = appName;
		this.versionName = versionName;
		// The op is stored as dataType, so dataType is its name in the JSON.
		this.dataType = op;
		this.mode = mode;
		// currentTimestamp is not set here; it stays 0 until setCurrentTimestamp is called.
		this.selectedFrom = selectedFrom;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getDataType() {
		return dataType;
	}

	public int getMode() {
		return mode;
	}

	public void setCurrentTimestamp(long currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}
}
