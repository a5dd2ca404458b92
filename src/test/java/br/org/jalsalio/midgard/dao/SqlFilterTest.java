/*
 * Tests the WHERE fragments built by SqlFilter from Criterion objects, both as text and by running
 * them against a star table. The star names place "Mar" and "ar" at the start, middle or end of a
 * value. D'Arc checks that a quote in a value is escaped.
 */
package br.org.jalsalio.midgard.dao;

import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlFilterTest {

	@BeforeClass
	public static void createTable() throws Exception {
		TestDatabase.execute("DROP TABLE IF EXISTS star",
				"CREATE TABLE star (cd_star INTEGER PRIMARY KEY, nm_star VARCHAR(50))",
				"INSERT INTO star VALUES (1, 'Mars'), (2, 'DeMarco'), (3, 'Kumar'), (4, 'D''Arc')");
	}

	@AfterClass
	public static void dropTable() throws Exception {
		TestDatabase.execute("DROP TABLE star");
	}

	private static SqlFilter filter(String field, String value, String comparator, int type) {
		SqlFilter filter = new SqlFilter();
		filter.add(new Criterion(field, value, comparator, type));
		return filter;
	}

	private static String select(SqlFilter filter) throws Exception {
		// Each fragment begins with " AND ", so it is appended after the always-true "WHERE 1=1".
		ResultSetMap rsm = TestDatabase.select("SELECT nm_star FROM star WHERE 1=1" + filter + " ORDER BY cd_star");
		String names = "";
		while (rsm.next()) {
			names += rsm.getString("nm_star") + " ";
		}
		return names.trim();
	}

	@Test
	public void buildsFragmentForEachType() {
		// Every value is quoted, even an integer, and a quote inside the value is doubled. The
		// date 15/01/2026 becomes 15.01.2026, and LIKE wraps the value in %.
		assertEquals(" AND cd_star > '2'", filter("cd_star", "2", Criterion.GREATER, Types.INTEGER).toString());
		assertEquals(" AND nm_star = 'D''Arc'", filter("nm_star", "D'Arc", Criterion.EQUAL, Types.VARCHAR).toString());
		assertEquals(" AND dt_star = '15.01.2026'", filter("dt_star", "15/01/2026", Criterion.EQUAL, Types.DATE).toString());
		assertEquals(" AND nm_star LIKE '%Mar%'", filter("nm_star", "Mar", Criterion.LIKE, Types.VARCHAR).toString());
	}

	@Test
	public void selectsRowsOfTable() throws Exception {
		// Codes above 1 leave DeMarco, Kumar and D'Arc, and the DIFFERENT criterion drops D'Arc.
		SqlFilter filter = filter("cd_star", "1", Criterion.GREATER, Types.INTEGER);
		filter.add(new Criterion("nm_star", "D'Arc", Criterion.DIFFERENT, Types.VARCHAR));
		assertEquals("DeMarco Kumar", select(filter));
	}

	@Test
	public void likeBeginEndAndAnySelectRightRows() throws Exception {
		// LIKE_BEGIN with "Mar" skips DeMarco, which has it in the middle. The "ar" of LIKE_END
		// matches only Kumar, and LIKE_ANY also matches Mars and DeMarco. D'Arc never matches,
		// because its "Ar" differs in case.
		assertEquals("Mars", select(filter("nm_star", "Mar", Criterion.LIKE_BEGIN, Types.VARCHAR)));
		assertEquals("Kumar", select(filter("nm_star", "ar", Criterion.LIKE_END, Types.VARCHAR)));
		assertEquals("Mars DeMarco Kumar", select(filter("nm_star", "ar", Criterion.LIKE_ANY, Types.VARCHAR)));
	}
}
