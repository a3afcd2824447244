// Stand-in for the platform's repository marker interface.
package com.mellavex.ecore.repository;

/** Marker of a repository of entities T. */
public interface Repository<T> {
}
