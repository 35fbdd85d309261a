/*
 * Holds public fields describing one plugin: config intent, image resource, name, prefix and state
 * string.
 */
package com.gardatia.local.utils.data;

import android.content.Intent;

public class PluginData {
	public Intent configActivityIntent;
	public int imageResource;
	public String name;
	public String prefix;
	public String stateString;
}
