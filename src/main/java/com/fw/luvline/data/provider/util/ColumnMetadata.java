/*
 * Exposes a column's name, type and index through three read-only accessors.
 */
package com.fw.luvline.data.provider.util;

public interface ColumnMetadata {
	
	public String getName();

	public String getType();
	
	public int getIndex();
}
