/*
 * Holds only a list of package names, which Jackson fills and reads through the private field; the
 * list starts empty rather than null.
 */
package com.ixnerio.pojos;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

import java.util.ArrayList;
import java.util.List;

/**
 * The package names kept in pmpStoreArray.json.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class InstalledAppList {

	private List<String> packageNames = new ArrayList<String>();
}
