/*
 * Builds a SQL condition tail from a list of Criterion objects, emitting " AND field comparator
 * 'value'" for each one in list order. VARCHAR values get % wildcards placed according to the LIKE
 * comparator, and DATE values have slashes turned into dots. Every value is quoted with its single
 * quotes doubled. An empty list yields an empty string.
 */
package br.org.jalsalio.midgard.dao;

import java.sql.Types;
import java.util.ArrayList;

public class SqlFilter extends ArrayList<Criterion>{

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();

		// Each criterion starts with " AND ", so the text must follow an existing condition. The
		// comparator is appended directly, so it carries its own spacing.
		for (Criterion c : this) {
			sb.append(" AND ");	
			sb.append(c.getField());
			sb.append(c.getComparator());

			switch (c.getType()){
				case Types.VARCHAR:{
					if(c.getComparator().equals(Criterion.LIKE_ANY)){
						sb.append("'%");
						sb.append(escape(c.getValue()));
						sb.append("%'"); 
					}
					else if(c.getComparator().equals(Criterion.LIKE_BEGIN)){
						sb.append("'");
						sb.append(escape(c.getValue()));
						sb.append("%'");
					}
					else if(c.getComparator().equals(Criterion.LIKE_END)){
						sb.append("'%");
						sb.append(escape(c.getValue()));
						sb.append("'");
					}
					else {
						sb.append("'");
						sb.append(escape(c.getValue()));
						sb.append("'");
					}
					break;	
				}
				case Types.DATE:{

					sb.append("'");
					// Slashes become dots, so a value in dd/MM/yyyy form is emitted as dd.MM.yyyy.
					sb.append(escape(c.getValue().replaceAll("/",".")));
					sb.append("'");
					break;	
				} 
				default:
					sb.append("'");
					sb.append(escape(c.getValue()));
					sb.append("'");
			}
		}

		return sb.toString();
	}

	// Doubles single quotes so a value cannot close the SQL string literal
	private static String escape(String value){
		// A null value passes through, and StringBuilder appends it as the text null.
		return value == null ? null : value.replace("'", "''");
	}
}
