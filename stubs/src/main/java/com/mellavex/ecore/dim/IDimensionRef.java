// Stand-in for the platform's reference to a code group (only a parameter type in the module).
package com.mellavex.ecore.dim;

public interface IDimensionRef {
}
