package br.org.jalsalio.midgard.example;

import br.org.jalsalio.midgard.dao.Connection;
import br.org.jalsalio.midgard.dao.Criterion;
import br.org.jalsalio.midgard.dao.ResultSetMap;
import br.org.jalsalio.midgard.dao.SqlFilter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Exemplo de uso da biblioteca: lista, ordenados, os registros de uma tabela cujo campo começa com um valor,
 * e mostra as chaves primárias e o próximo código da tabela.
 * 
 * Argumentos: tabela, campo e valor
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Expects table, field and value; with fewer than three arguments, args[2] throws.
		String table = args[0];
		String field = args[1];
		java.sql.Connection connection = Connection.connect();
		try {
			SqlFilter filter = new SqlFilter();
			filter.add(new Criterion(field, args[2], Criterion.LIKE_BEGIN, Types.VARCHAR));
			// WHERE 1=1 lets the filter's " AND ..." fragment follow.
			ResultSetMap rsm = new ResultSetMap(connection.prepareStatement(
					"SELECT * FROM " + table + " WHERE 1=1" + filter).executeQuery());
			// Sorts the loaded rows in memory by the same field.
			rsm.orderBy(new ArrayList<String>(Arrays.asList(field)));
			while (rsm.next()) {
				System.out.println(rsm.getRegister());
			}
			System.out.println(Connection.getPrimaryKeysNames(table, connection));
			System.out.println(Connection.getCode(table, connection));
		} finally {
			Connection.disconnect(connection);
		}
	}
}
