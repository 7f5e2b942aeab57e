package com.sencha.nimblekit;

import java.util.List;

import org.json.JSONArray;

public class SNCommon {

	/**
	 * Nested lists become JSON arrays and maps JSON objects; a null value becomes JSON null.
	 */
	public static JSONArray listToJSON(List<?> list) {
		return new JSONArray(list);
	}
}
