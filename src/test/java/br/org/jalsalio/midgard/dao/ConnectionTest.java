/*
 * Tests the pooled connection helpers against two tables, planet and moon, where moon has a
 * composite key and references planet. The tables are created once before all tests and dropped
 * after them, so the tests share their rows. Each test that counts codes first clears the rows it
 * relies on. Each test returns its connection in a finally block, so the assertSame in the pool
 * test can expect the very object it just handed back.
 */
package br.org.jalsalio.midgard.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cada teste devolve sua conexão antes que outra seja pedida, para que o pool guarde no máximo uma
 */
public class ConnectionTest {

	@BeforeClass
	public static void createTables() throws Exception {
		// moon is dropped before planet because its rows reference planet; dropTables keeps the
		// same order.
		TestDatabase.execute("DROP TABLE IF EXISTS moon", "DROP TABLE IF EXISTS planet",
				"CREATE TABLE planet (cd_planet INTEGER PRIMARY KEY, nm_planet VARCHAR(50))",
				"CREATE TABLE moon (cd_planet INTEGER REFERENCES planet, cd_moon INTEGER,"
						+ " PRIMARY KEY (cd_planet, cd_moon))");
	}

	@AfterClass
	public static void dropTables() throws Exception {
		TestDatabase.execute("DROP TABLE moon", "DROP TABLE planet");
	}

	/**
	 * Counts the rows with code 99, the row the transaction tests insert without committing, so 1
	 * means the insert is visible and 0 means it was undone.
	 */
	private static int countVulcan(java.sql.Connection connection) throws Exception {
		return new ResultSetMap(connection.createStatement().executeQuery(
				"SELECT * FROM planet WHERE cd_planet = 99")).size();
	}

	@Test
	public void disconnectRollsBackAndKeepsConnectionInPool() throws Exception {
		// Disconnecting in the middle of a transaction is expected to roll the insert back and
		// restore auto-commit, yet keep the same connection object for the next connect.
		java.sql.Connection connection = Connection.connect();
		assertFalse(connection.isClosed());
		connection.setAutoCommit(false);
		connection.createStatement().execute("INSERT INTO planet VALUES (99, 'Vulcan')");
		Connection.disconnect(connection);

		java.sql.Connection again = Connection.connect();
		try {
			assertSame(connection, again);
			assertTrue(again.getAutoCommit());
			assertEquals(0, countVulcan(again));
		} finally {
			Connection.disconnect(again);
		}
	}

	@Test
	public void rollbackUndoesWorkAndIgnoresNull() throws Exception {
		java.sql.Connection connection = Connection.connect();
		try {
			connection.setAutoCommit(false);
			connection.createStatement().execute("INSERT INTO planet VALUES (99, 'Vulcan')");
			assertEquals(1, countVulcan(connection));
			// After the rollback the same connection no longer sees row 99; the null call only has
			// to finish without throwing.
			Connection.rollback(connection);
			assertEquals(0, countVulcan(connection));
			Connection.rollback(null);
		} finally {
			Connection.disconnect(connection);
		}
	}

	@Test
	public void getCodeIsMaxPlusOne() throws Exception {
		java.sql.Connection connection = Connection.connect();
		try {
			// moon is cleared before planet because of the reference; both deletes are sent in one
			// string.
			connection.createStatement().execute("DELETE FROM moon; DELETE FROM planet");
			// Worked values: an empty table gives 1, codes 1 and 5 give 5 + 1 = 6, and the table
			// comet, which is never created, gives -1.
			assertEquals(1, Connection.getCode("planet", connection));
			connection.createStatement().execute("INSERT INTO planet VALUES (1, 'Mars'), (5, 'Venus')");
			assertEquals(6, Connection.getCode("planet", connection));
			assertEquals(-1, Connection.getCode("comet", connection));
		} finally {
			Connection.disconnect(connection);
		}
	}

	/**
	 * Counts the server sessions that PostgreSQL's pg_stat_activity lists for the current user.
	 */
	private static int countBackends(java.sql.Connection connection) throws Exception {
		return new ResultSetMap(connection.createStatement().executeQuery(
				"SELECT * FROM pg_stat_activity WHERE usename = current_user")).size();
	}

	@Test
	public void getCodeClosesItsStatements() throws Exception {
		final ArrayList<Statement> statements = new ArrayList<Statement>();
		final java.sql.Connection connection = Connection.connect();
		try {
			// A dynamic proxy forwards every call to the real connection and records each
			// Statement it returns. This lets the test check that the three getCode calls open
			// exactly three statements and close each of them.
			java.sql.Connection recording = (java.sql.Connection) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[] { java.sql.Connection.class },
					(proxy, method, args) -> {
						Object result = method.invoke(connection, args);
						if (result instanceof Statement) {
							statements.add((Statement) result);
						}
						return result;
					});
			Connection.getCode("planet", recording);
			Connection.getCode("comet", recording);
			Connection.getCode("moon", moonKeys(1), recording);
			assertEquals(3, statements.size());
			for (Statement statement : statements) {
				assertTrue(statement.isClosed());
			}
		} finally {
			Connection.disconnect(connection);
		}
	}

	/**
	 * Builds the key description that getCode takes: cd_moon is flagged by IS_KEY_NATIVE "YES" as
	 * the key to number, and cd_planet is fixed to the given parent value. The array is a raw
	 * HashMap array, hence the unchecked warning.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object>[] moonKeys(int cdPlanet) {
		HashMap<String, Object> moon = new HashMap<String, Object>();
		moon.put("FIELD_NAME", "cd_moon");
		moon.put("IS_KEY_NATIVE", "YES");
		HashMap<String, Object> planet = new HashMap<String, Object>();
		planet.put("FIELD_NAME", "cd_planet");
		planet.put("FIELD_VALUE", cdPlanet);
		return new HashMap[] { moon, planet };
	}

	@Test
	public void getCodeCountsOnlyRowsOfParent() throws Exception {
		// Mars (1) gets moons 1 and 2, Jupiter (2) gets moons 1 to 4, and Venus (3) gets none. So
		// the expected next codes are 2 + 1 = 3, 1 for a parent with no rows, and 4 + 1 = 5.
		TestDatabase.execute("DELETE FROM moon", "DELETE FROM planet",
				"INSERT INTO planet VALUES (1, 'Mars'), (2, 'Jupiter'), (3, 'Venus')",
				"INSERT INTO moon VALUES (1, 1), (1, 2), (2, 1), (2, 2), (2, 3), (2, 4)");
		assertEquals(3, Connection.getCode("moon", moonKeys(1)));
		assertEquals(1, Connection.getCode("moon", moonKeys(3)));
		java.sql.Connection connection = Connection.connect();
		try {
			assertEquals(5, Connection.getCode("moon", moonKeys(2), connection));
			// The session count is taken before the transaction starts. After two getCode calls
			// inside it, and auto-commit turned back on, exactly one more session is expected.
			int backends = countBackends(connection);
			connection.setAutoCommit(false);
			assertEquals(5, Connection.getCode("moon", moonKeys(2), connection));
			assertEquals(5, Connection.getCode("moon", moonKeys(2), connection));
			connection.setAutoCommit(true);
			assertEquals(backends + 1, countBackends(connection));
		} finally {
			Connection.disconnect(connection);
		}
	}

	@Test
	public void getPrimaryKeysNamesMarksNativeKeys() throws Exception {
		HashMap<String, Boolean> moonKeys = new HashMap<String, Boolean>();
		// The output keys are NM_KEY and IS_NATIVE_KEY, a Boolean. They differ from the
		// IS_KEY_NATIVE "YES" string that getCode reads in moonKeys.
		for (HashMap<String, Object> key : Connection.getPrimaryKeysNames("moon")) {
			moonKeys.put((String) key.get("NM_KEY"), (Boolean) key.get("IS_NATIVE_KEY"));
		}
		assertEquals(Boolean.TRUE, moonKeys.get("cd_moon"));
		assertEquals(Boolean.FALSE, moonKeys.get("cd_planet"));
		assertEquals(2, moonKeys.size());

		java.sql.Connection connection = Connection.connect();
		try {
			ArrayList<HashMap<String, Object>> planetKeys = Connection.getPrimaryKeysNames("planet", connection);
			assertEquals(1, planetKeys.size());
			assertEquals("cd_planet", planetKeys.get(0).get("NM_KEY"));
			assertEquals(Boolean.TRUE, planetKeys.get(0).get("IS_NATIVE_KEY"));
		} finally {
			Connection.disconnect(connection);
		}
	}
}
