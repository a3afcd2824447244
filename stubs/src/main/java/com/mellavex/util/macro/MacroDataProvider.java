// Stand-in for the platform's macro value source.
package com.mellavex.util.macro;

public interface MacroDataProvider {
	String getMacroValue(String macro);
}
