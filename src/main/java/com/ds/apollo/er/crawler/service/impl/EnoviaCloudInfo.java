package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.util.Strings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context ENOVIA_CLOUD user password provider
 */
class EnoviaCloudInfo {
	private static final Logger LOGGER = LoggerFactory.getLogger(EnoviaCloudInfo.class);

	/** Fixed username ENOVIA_CLOUD */
	private static final String USERNAME = "ENOVIA_CLOUD";

	/** Environment variable naming a context password file read before the fixed locations (a stand-in run). */
	static final String ENV_VAR_PWD_FILE = "ER_CRAWLER_ENOVIA_CLOUD_PWD_FILE";

	//context password file locations
	private static final List<String> PWD_FILE_PATHS;

	static {
		// Lookup order: the file named by the variable (when non-empty), then the two fixed paths.
		// The first path giving a non-null first line wins.
		final List<String> filePathsTemp = new ArrayList<>();
		final String pwdFile = System.getenv(ENV_VAR_PWD_FILE);
		if (pwdFile != null && !pwdFile.isEmpty()) {
			filePathsTemp.add(pwdFile);
		}
		filePathsTemp.add("/opt/data/scripts/SXI/pwd.txt");
		filePathsTemp.add("/opt/data/scripts/pwd.txt");
		PWD_FILE_PATHS = Collections.unmodifiableList(filePathsTemp);
	}

	/**
	 * volatile lets double-checked locking publish a fully constructed instance to other threads.
	 */
	private static volatile EnoviaCloudInfo INSTANCE = null;

	//fields
	private final String passwd;

	/**
	 * Gets the singleton instance. Lazily created if needed.
	 *
	 * @return a non-null instance
	 */
	public static final EnoviaCloudInfo getInstance() {
		// The local copy means the fast path reads the volatile field only once.
		EnoviaCloudInfo result = INSTANCE;
		if (result == null) {
			synchronized (EnoviaCloudInfo.class) {
				// Re-checked under the lock so racing threads create only one instance.
				result = INSTANCE;
				if (result == null) {
					result = new EnoviaCloudInfo();
					INSTANCE = result;
				}
			}
		}

		return result;
	}

	/**
	 * Hidden constructor
	 */
	private EnoviaCloudInfo() {
		// Read once for the singleton's lifetime; later file changes are not seen, and the value
		// may be null.
		passwd = readContextPwd();
	}

	/**
	 * Get password
	 *
	 * @return pwd
	 */
	public String getPassword() {
		return passwd;
	}

	/**
	 * Get username
	 *
	 * @return username
	 */
	public String getUsername() {
		return USERNAME;
	}

	/**
	 * Try to read password form context.
	 * Else give up and return {@code null}.
	 *
	 * @return PWD from context or {@code null}
	 */
	private static final String readContextPwd() {
		//try to get PWD from context (dirty way)
		String pwd = null;

		// Missing or unreadable files are logged at trace and skipped. An empty file yields null
		// and moves to the next path, but a blank first line yields "" and ends the search.
		for (String pwdFilePath : PWD_FILE_PATHS) {
			try {
				pwd = readFileFirstLine(pwdFilePath);

				if (pwd != null) {
					break;
				}
			} catch (IOException exc) {
				LOGGER.trace("Failed to read PWD from file '" + pwdFilePath + "': " + exc.getMessage(), exc);
			}
		}

		return pwd;
	}

	/**
	 * Read the first line of a file.
	 *
	 * @param filePath the path of file
	 * @return the first line of file
	 * @throws IOException when an error occur
	 * @throws IllegalArgumentException if filePath is null or empty
	 */
	private static final String readFileFirstLine(String filePath) throws IOException {
		Strings.requireNotNullOrEmpty(filePath, "filePath");

		try (BufferedReader br = new BufferedReader(new FileReader(filePath, StandardCharsets.UTF_8))) {
			// Returns the first line without its terminator, or null for an empty file.
			return br.readLine();
		}
	}
}
