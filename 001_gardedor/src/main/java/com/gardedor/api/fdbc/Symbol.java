/*
 * A typed, named entry with a numeric id, a raw name and a description. clone is redeclared
 * publicly and returns Symbol.
 */
package com.gardedor.api.fdbc;

public interface Symbol {

	SymbolType getType();

	String getName();

	String getDescription();

	String getRawName();

	long getId();

	Symbol clone();

}
