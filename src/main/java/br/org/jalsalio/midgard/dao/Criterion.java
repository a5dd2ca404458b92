package br.org.jalsalio.midgard.dao;

/**
 * Representa um critério de consulta
 * 
 */
public class Criterion {
	// Operadores de comparação
	public static final String EQUAL = " = ";
	/**
	 * Each operator carries its surrounding spaces, so it can be concatenated directly between a
	 * field and a value.
	 */
	public static final String DIFFERENT = " <> ";
	public static final String MINOR = " < ";
	public static final String GREATER = " > ";
	public static final String MINOR_EQUAL = " <= ";
	public static final String GREATER_EQUAL = " >= ";
	public static final String LIKE = " LIKE ";

	/**
	 * The LIKE variants differ only in spacing, and LIKE_ANY has exactly the same text as LIKE.
	 */
	public static final String LIKE_BEGIN = " LIKE  ";

	public static final String LIKE_END = "  LIKE ";

	public static final String LIKE_ANY = " LIKE ";

	/** O campo a ser usado no critério */
	private String field;

	/** O valor a se procurar no critério */
	private String value;

	/** O comparador a ser usado */
	private String comparator;

	/** Tipo do campo (java.sql.Types) */
	private int type;

	/**
	 * 
	 * @param field
	 *            O nome do campo a ser usado na consulta
	 * @param value
	 *            O valor para o critério
	 * @param comparator
	 *            O comparador utilizado entre o campo e o valor
	 * @param type
	 *            O tipo do valor a ser utilizado
	 */
	public Criterion(String field, String value, String comparator, int type) {
		// Arguments are stored exactly as given, and nothing here validates them.
		this.field = field;
		this.value = value;
		this.comparator = comparator;
		this.type = type;
	}

	public String getField() {
		return this.field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getComparator() {
		return this.comparator;
	}

	public void setComparator(String comparator) {
		this.comparator = comparator;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
