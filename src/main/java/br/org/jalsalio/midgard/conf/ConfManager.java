package br.org.jalsalio.midgard.conf;

import br.org.jalsalio.midgard.dao.Database;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Classe de acesso às configurações da biblioteca, lidas do arquivo midgard.properties na raiz do classpath
 * 
 */
public class ConfManager {

	/**
	 * Obtém as informações de conexão com o banco a partir das chaves "driver", "url", "user" e "pass"
	 * 
	 * @return Uma instância de Database; uma chave ausente fica null
	 * @throws IOException
	 *             Se o arquivo de configurações não puder ser lido
	 */
	public static Database getDatabaseInfo() throws IOException {
		Properties properties = new Properties();
		// If midgard.properties is missing, the stream is null. load then throws
		// NullPointerException, not IOException, and try-with-resources skips closing the null
		// stream.
		try (InputStream in = ConfManager.class.getResourceAsStream("/midgard.properties")) {
			properties.load(in);
		}
		return new Database(properties.getProperty("driver"), properties.getProperty("url"),
				properties.getProperty("user"), properties.getProperty("pass"));
	}
}
