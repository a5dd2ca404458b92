package br.org.jalsalio.midgard.dao;

/**
 * Basic methods to execute CRUD on most databases
 * 
 * @param <T>
 *            The bean class
 */
public interface Dao<T> {

	/**
	 * Insert a new register on database
	 * 
	 * @param bean
	 *            A bean with values to be used on insertion
	 */
	int insert(T bean);

	/**
	 * Overloads that take a Connection let the caller supply the connection, for example one with
	 * a transaction open.
	 */
	int insert(T bean, java.sql.Connection connection);

	int update(T bean);

	int update(T bean, java.sql.Connection connection);

	int delete(T bean);

	int delete(T bean, java.sql.Connection connection);

	T get(int... code);

	T get(java.sql.Connection connection, int... code);

	ResultSetMap select(SqlFilter filter);

	ResultSetMap select(SqlFilter filter, java.sql.Connection connection);

}
