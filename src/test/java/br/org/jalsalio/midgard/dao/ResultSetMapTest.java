/*
 * Tests how ResultSetMap loads query rows, moves its cursor, converts column values and sorts
 * rows, including nested maps. The item table has one fully filled row and three rows with only a
 * code and a name. It is created once for the class, and every test only reads it.
 */
package br.org.jalsalio.midgard.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.sql.rowset.serial.SerialClob;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResultSetMapTest {

	@BeforeClass
	public static void createTable() throws Exception {
		// Row 1 fills most columns, leaving dt_end and nr_order NULL. Rows 2 to 4 leave every
		// column except code and name NULL, which gives the null dates that the ordering test
		// needs.
		TestDatabase.execute("DROP TABLE IF EXISTS item",
				"CREATE TABLE item (cd_item INTEGER PRIMARY KEY, nm_item VARCHAR(50), dt_item DATE,"
						+ " dt_update TIMESTAMP, hr_item TIME, dt_end DATE, qt_item BIGINT, nr_order INTEGER,"
						+ " vl_item NUMERIC(10,2))",
				"INSERT INTO item VALUES (1, 'Bia', '2026-01-15', '2026-01-15 13:45:30', '13:45:30', NULL,"
						+ " 7000, NULL, 12.5)",
				"INSERT INTO item (cd_item, nm_item) VALUES (2, 'Ana'), (3, 'Bia'), (4, 'Ana')");
	}

	@AfterClass
	public static void dropTable() throws Exception {
		TestDatabase.execute("DROP TABLE item");
	}

	/**
	 * Rewinds with beforeFirst before walking, so it works after any earlier cursor moves. It
	 * returns entries such as "Bia1 Ana2".
	 */
	private static String names(ResultSetMap rsm) {
		String names = "";
		rsm.beforeFirst();
		while (rsm.next()) {
			names += rsm.getString("nm_item") + rsm.getInt("cd_item") + " ";
		}
		return names.trim();
	}

	@Test
	public void loadsAndWalksRows() throws Exception {
		ResultSetMap rsm = TestDatabase.select("SELECT cd_item, nm_item FROM item ORDER BY cd_item");
		// hasMore is true before the walk and false after it. next then returns false, first goes
		// back to row 1, and the upper-case name CD_ITEM still finds cd_item.
		assertEquals(4, rsm.size());
		assertTrue(rsm.hasMore());
		assertEquals("Bia1 Ana2 Bia3 Ana4", names(rsm));
		assertFalse(rsm.hasMore());
		assertFalse(rsm.next());
		assertTrue(rsm.first());
		assertEquals(1, rsm.getInt("CD_ITEM"));
	}

	@Test
	public void readsTypedValues() throws Exception {
		ResultSetMap rsm = TestDatabase.select("SELECT * FROM item WHERE cd_item = 1");
		rsm.next();
		// Expected conversions: DATE and TIMESTAMP both read as dd/MM/yyyy, TIME reads as
		// HH:mm:ss, and the BIGINT 7000 comes back as an Integer. The NULL nr_order reads as 0,
		// getInt truncates 12.5 to 12, a Clob set on the row reads as its text, and a DATE read as
		// a Timestamp is at midnight.
		assertEquals("15/01/2026", rsm.getString("dt_item"));
		assertEquals("15/01/2026", rsm.getString("dt_update"));
		assertEquals("13:45:30", rsm.getString("hr_item"));
		assertEquals(Integer.valueOf(7000), rsm.getObject("qt_item"));
		assertEquals(Integer.valueOf(0), rsm.getObject("nr_order"));
		assertEquals(12.5f, rsm.getFloat("vl_item"), 0);
		assertEquals(12.5, rsm.getDouble("vl_item"), 0);
		assertEquals(12, rsm.getInt("vl_item"));
		rsm.setValueToField("ds_item", new SerialClob("Texto".toCharArray()));
		assertEquals("Texto", rsm.getString("ds_item"));
		assertEquals(Timestamp.valueOf("2026-01-15 00:00:00"), rsm.getTimestamp("dt_item"));
		assertEquals(15, rsm.getGregorianCalendar("dt_item").get(Calendar.DAY_OF_MONTH));
		assertEquals("2026-01-15 13:45", rsm.getDateFormat("dt_update", "yyyy-MM-dd HH:mm"));
		assertEquals("-", rsm.getDateFormat("dt_end", "dd/MM/yyyy", "-"));
	}

	@Test
	public void setsValueToField() throws Exception {
		ResultSetMap rsm = TestDatabase.select("SELECT cd_item, nm_item FROM item WHERE cd_item = 2");
		rsm.next();
		// The padded name is expected to update the existing field, and reading it back in upper
		// case finds the new value.
		rsm.setValueToField(" nm_item ", "Carla");
		assertEquals("Carla", rsm.getString("NM_ITEM"));
	}

	@Test
	public void ordersByFieldsAscAndDesc() throws Exception {
		ResultSetMap rsm = TestDatabase.select("SELECT cd_item, nm_item FROM item");
		// Sorted by name ascending, with ties by code descending: the two Ana rows give Ana4 Ana2,
		// and the Bia rows give Bia3 Bia1.
		rsm.orderBy(new ArrayList<String>(Arrays.asList("nm_item", "cd_item DESC")));
		assertEquals("Ana4 Ana2 Bia3 Bia1", names(rsm));
	}

	@Test
	public void ordersNullDatesFirstInAnyInputOrder() throws Exception {
		// Only row 1 has a date, so the null dates of rows 2 to 4 come first, ordered by code, and
		// row 1 comes last. Both query orders must give the same result, so the outcome cannot
		// depend on the input order.
		ArrayList<String> fields = new ArrayList<String>(Arrays.asList("dt_item", "cd_item"));
		for (String order : new String[] { "ASC", "DESC" }) {
			ResultSetMap rsm = TestDatabase.select("SELECT cd_item, nm_item, dt_item FROM item ORDER BY cd_item " + order);
			rsm.orderBy(fields);
			assertEquals("Ana2 Bia3 Ana4 Bia1", names(rsm));
		}
	}

	@Test
	public void ordersSubResultSetMapRecursively() throws Exception {
		ResultSetMap sub = TestDatabase.select("SELECT cd_item, nm_item FROM item ORDER BY cd_item");
		HashMap<String, Object> register = new HashMap<String, Object>();
		register.put("subResultSetMap", sub);
		ResultSetMap rsm = new ResultSetMap();
		rsm.addRegister(register);
		rsm.orderBy(new ArrayList<String>(Arrays.asList("cd_item DESC")), true);
		assertEquals("Ana4 Bia3 Ana2 Bia1", names(sub));
	}
}
