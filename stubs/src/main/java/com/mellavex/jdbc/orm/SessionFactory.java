// Stand-in for the platform's ORM session factory.
package com.mellavex.jdbc.orm;

public interface SessionFactory {
	Session openSession();
}
