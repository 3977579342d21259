/*
 * Supplies a statement argument whose value is always null and whose SQL type is STRING; it
 * accepts no value and keeps no column or field metadata.
 */
package com.j256.ormlite.stmt;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;

/**
 * Argument holder class which always returns null.
 */
public class NullArgHolder implements ArgumentHolder {

	@Override
	public Object getSqlArgValue() {
		return null;
	}

	@Override
	public SqlType getSqlType() {
		return SqlType.STRING;
	}

	@Override
	public void setMetaInfo(String columnName, FieldType fieldType) {
	}

	@Override
	public void setValue(Object value) {
		// Rejects any value, so the argument stays null.
		throw new UnsupportedOperationException("Cannot set null on " + getClass());
	}

	@Override
	public FieldType getFieldType() {
		return null;
	}
}
