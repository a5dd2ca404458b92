package br.org.jalsalio.midgard.dao;

import java.sql.Statement;

/**
 * Apoio aos testes: executa comandos e consultas no banco das configurações, devolvendo a conexão ao pool
 * 
 */
public class TestDatabase {

	/**
	 * All commands share one statement and run in order. The first failure stops the rest.
	 */
	public static void execute(String... sqls) throws Exception {
		java.sql.Connection connection = Connection.connect();
		try {
			Statement stmt = connection.createStatement();
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		} finally {
			Connection.disconnect(connection);
		}
	}

	public static ResultSetMap select(String sql) throws Exception {
		java.sql.Connection connection = Connection.connect();
		try {
			// The map is built before finally returns the connection, and the tests walk it
			// afterwards.
			return new ResultSetMap(connection.createStatement().executeQuery(sql));
		} finally {
			Connection.disconnect(connection);
		}
	}
}
