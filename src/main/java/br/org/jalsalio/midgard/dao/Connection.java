package br.org.jalsalio.midgard.dao;

import br.org.jalsalio.midgard.conf.ConfManager;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Classe com métodos utilitários para obtenção de conexões e tratamento de transações de banco
 * 
 */
public class Connection {

	/**
	 * Once the pool holds this many idle connections, disconnect() closes returned connections
	 * instead of keeping them.
	 */
	private static final int MAX_CONNECTIONS = 50;

	private static ArrayList<java.sql.Connection> pool = new ArrayList<java.sql.Connection>();

	/**
	 * Método para obtenção de uma conexão com o banco
	 * 
	 * @return Uma instância de java.sql.Connection ou null se ocorrer um erro na conexão
	 */
	public static synchronized java.sql.Connection connect() {
		java.sql.Connection connection = null;
		try {
			if (pool.size() > 0) {
				// An idle pooled connection is reused in first-in, first-out order; a new one is
				// opened only when the pool is empty.
				connection = pool.remove(0);
			} else {
				Database db = ConfManager.getDatabaseInfo();
				Class.forName(db.getDriver());
				connection = DriverManager.getConnection(db.getUrl(), db.getUser(), (db
						.getPass() == null ? "" : db.getPass()));
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Callers must check for null, since any failure here is reported only through the
			// printed stack trace.
			return null;
		}
		return connection;
	}

	/**
	 * Método para fechamento de conexões abertas previamente através do método connect()
	 * 
	 * @param connection
	 *            A conexão a ser encerrada
	 */
	public static synchronized void disconnect(java.sql.Connection connection) {
		try {
			if (pool.size() < Connection.MAX_CONNECTIONS && !connection.isClosed()) {
				// Pending work is rolled back and auto-commit restored so the next borrower never
				// inherits an open transaction.
				if (!connection.getAutoCommit()) {
					connection.rollback();
				}
				connection.setAutoCommit(true);
				boolean found = false;
				// This is an identity check, so the same connection is never pooled twice and
				// handed to two callers at once.
				for (java.sql.Connection c : pool) {
					if (c == connection) {
						found = true;
					}
				}
				if (!found) {
					pool.add(connection);
				}

			} else {
				// A closed connection, or any connection arriving while the pool is full, is
				// dropped rather than pooled.
				if (connection != null) {
					connection.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Obtém o id ou código (campo iniciado por 'cd_') máximo a partir de uma determinada tabela.
	 * 
	 * @param nmTable
	 *            O nome da tabela, sem o prefixo "cd_"
	 * @param connect
	 *            Conexão com o banco
	 * @return O maior código encontrado na tabela mais um, ou -1 em caso de erro
	 */
	public static synchronized int getCode(String nmTable, java.sql.Connection connect) {
		int code = 0;
		try (PreparedStatement pstmt = connect.prepareStatement("SELECT MAX(cd_" + nmTable
				+ ") as code FROM " + nmTable)) {
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				code = rs.getInt("code");
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return -1;
		}
		// MAX over an empty table yields SQL NULL, which getInt reads as 0, so the first code is
		// 1; a maximum of 41 gives 42.
		return code + 1;
	}

	/**
	 * Obtém o id ou código de uma tabela, onde tal campo não seja chave primária nativa da tabela
	 * 
	 * @param table
	 *            O nome da tabela a se analisar
	 * @param primaryKeys
	 *            Uma matriz de valores contendo informações de campos ("FIELD_NAME", "FIELD_VALUE"). Lembre-se de
	 *            marcar "IS_KEY_NATIVE" = "YES" para a chave primária da tabela em questão.
	 * @return O maior valor encontrado mais um, ou -1 em caso de erro
	 */
	public static synchronized int getCode(String table, HashMap<String, Object>[] primaryKeys) {
		return getCode(table, primaryKeys, null);
	}

	/**
	 * Igual a <code>getCode(String table, HashMap<String,Object>[] primaryKeys)</code>, usando a conexão informada.
	 * Se a conexão for null ou não estiver em modo auto-commit, uma nova conexão é obtida.
	 */
	public static synchronized int getCode(String table, HashMap<String, Object>[] primaryKeys,
			java.sql.Connection connection) {
		boolean desconectar = (connection == null);
		try {
			// A connection with a transaction open is not used. A separate connection runs the
			// query, so it never runs inside the caller's uncommitted work.
			if (desconectar || !connection.getAutoCommit()) {
				connection = Connection.connect();
				desconectar = true;
			}

			String sql = "SELECT MAX(";
			for (int i = 0; i < primaryKeys.length; i++) {
				if (primaryKeys[i].get("IS_KEY_NATIVE") != null
						&& primaryKeys[i].get("IS_KEY_NATIVE").equals("YES")) {
					// Only the first entry marked "YES" supplies the MAX column. If no entry is
					// marked, the SQL is incomplete and the call returns -1.
					sql += primaryKeys[i].get("FIELD_NAME") + ") FROM " + table + " WHERE";
					break;
				}
			}

			int countOfForeignKeys = 0;
			ArrayList<Object> values = new ArrayList<Object>();
			for (int i = 0; i < primaryKeys.length; i++) {
				if (primaryKeys[i].get("IS_KEY_NATIVE") == null
						|| !primaryKeys[i].get("IS_KEY_NATIVE").equals("YES")) {
					// Every other entry becomes an equality filter, and its value is bound in the
					// same order as its placeholder. For example, with cd_item native and
					// cd_empresa set to 3, the SQL is SELECT MAX(cd_item) FROM t WHERE cd_empresa
					// = ?.
					sql += (countOfForeignKeys != 0 ? " AND " : " ");
					sql += primaryKeys[i].get("FIELD_NAME") + " = ?";
					values.add(primaryKeys[i].get("FIELD_VALUE"));
					countOfForeignKeys++;
				}
			}

			try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
				for (int i = 0; i < values.size(); i++) {
					pstmt.setObject(i + 1, values.get(i));
				}
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next()) {
					return 1;
				} else {
					// MAX over no matching rows still returns one row holding NULL, so this also
					// yields 1.
					return rs.getInt(1) + 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (desconectar) {
				disconnect(connection);
			}
		}

	}

	/**
	 * Obtém os nomes e se são ou não chave nativa de uma tabela
	 * 
	 * @param table
	 *            O nome da tabela a ser analisada
	 * @return Uma <code>ArrayList</code> de mapas com "NM_KEY" (nome da chave) e "IS_NATIVE_KEY" (se a chave é ou
	 *         não da tabela em questão), ou null em caso de erro
	 */
	public static ArrayList<HashMap<String, Object>> getPrimaryKeysNames(String table) {
		return getPrimaryKeysNames(table, null);
	}

	public static ArrayList<HashMap<String, Object>> getPrimaryKeysNames(String table,
			java.sql.Connection connection) {
		// Only a connection opened here is returned in the finally block; one supplied by the
		// caller stays with the caller.
		boolean isConnectionNull = (connection == null);
		try {
			if (isConnectionNull) {
				connection = connect();
			}
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSetMap rsmKeys = new ResultSetMap(dbmd.getPrimaryKeys(null, null, table));
			ResultSetMap rsmImportedKeys = new ResultSetMap(dbmd.getImportedKeys(null, null, table));

			ArrayList<HashMap<String, Object>> keys = new ArrayList<HashMap<String, Object>>();

			while (rsmKeys.next()) {
				HashMap<String, Object> key = new HashMap<String, Object>();
				key.put("NM_KEY", rsmKeys.getString("COLUMN_NAME"));

				boolean isNativeKey = true;
				if (rsmImportedKeys != null) {
					// The imported-key results are read once and rewound for each primary-key
					// column.
					rsmImportedKeys.beforeFirst();
					while (rsmImportedKeys.next()) {
						// The match ignores case, so a key column that is also a foreign-key
						// column is marked not native.
						if (rsmImportedKeys.getString("FKCOLUMN_NAME").toLowerCase().equals(
								rsmKeys.getString("COLUMN_NAME").toLowerCase())) {
							isNativeKey = false;
							break;
						}
					}
				}
				key.put("NM_KEY", rsmKeys.getString("COLUMN_NAME"));
				key.put("IS_NATIVE_KEY", isNativeKey);
				keys.add(key);
			}
			return keys;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		} finally {
			if (isConnectionNull) {
				disconnect(connection);
			}
		}
	}

	/**
	 * Realiza rollback apenas se a conexão for não null
	 * 
	 * @param connection
	 *            A conexão (transação) a ser encerrada
	 */
	public static void rollback(java.sql.Connection connection) {
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
