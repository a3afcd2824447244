// Stand-in for the platform's CSV import settings.
package com.mellavex.jdbc.orm.helper;

import java.util.HashMap;
import java.util.Map;

public class ImportDataHelper {
	private int option = 1;
	private Map<String, Object> defaultValue = new HashMap<>();
	private Map<String, Integer> nameMapping = new HashMap<>();

	/** 1 = clear the table and insert, 2 = insert new rows only, 3 = insert or overwrite. */
	public void setOption(int option) {
		this.option = option;
	}

	public int getOption() {
		return option;
	}

	/** Values for empty or missing cells, by field name. */
	public void setDefaultValue(Map<String, Object> byFieldName) {
		this.defaultValue = byFieldName == null ? new HashMap<>() : byFieldName;
	}

	@SuppressWarnings("rawtypes")
	public Map getDefaultValueMap() {
		return defaultValue;
	}

	/** Field (column) name to the index of its cell in a row. */
	public void setNameMapping(Map<String, Integer> fieldToColumnIndex) {
		this.nameMapping = fieldToColumnIndex;
	}

	public Map<String, Integer> getNameMapping() {
		return nameMapping;
	}
}
