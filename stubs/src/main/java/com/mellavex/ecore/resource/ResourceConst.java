// Stand-in for the platform's base of a module's resource constants.
package com.mellavex.ecore.resource;

public abstract class ResourceConst {
}
