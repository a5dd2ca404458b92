package br.org.jalsalio.midgard.dao;

/**
 * Informações de conexão com o banco de dados, lidas das configurações
 * 
 */
public class Database {

	/** Classe do driver JDBC */
	private String driver;

	/** URL JDBC do banco */
	private String url;

	/** Usuário do banco */
	private String user;

	/** Senha do usuário */
	private String pass;

	/**
	 * Keeps the four values as given. Any may be null when its key is absent from
	 * midgard.properties.
	 */
	public Database(String driver, String url, String user, String pass) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.pass = pass;
	}

	public String getDriver() {
		return this.driver;
	}

	public String getUrl() {
		return this.url;
	}

	public String getUser() {
		return this.user;
	}

	public String getPass() {
		return this.pass;
	}
}
