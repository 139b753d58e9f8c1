package com.ds.apollo.er.crawler.supplemental;

import com.ds.apollo.er.crawler.util.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Reads the on-premise ("supplemental") configuration and makes what its users need from it.
 */
public final class SupplementalConfigurationHelper {

    /**
     * The name of the supplemental configuration file, a JSON object whose names are
     * {@link SupplementalConfiguration}'s fields, in the {@link SupplementalVariable.StrVariable#HOME} folder.
     */
    public static final String CONFIGURATION_FILE_NAME = "supplemental-configuration.json";

    private SupplementalConfigurationHelper() {
    }

    /**
     * @return the on-premise installation folder, {@link SupplementalVariable.StrVariable#HOME}
     * @throws IllegalStateException if the variable is not defined or empty
     */
    public static Path getHomeDirPath() {
        String home = SupplementalVariable.StrVariable.HOME.getValue();
        if (home == null || home.isEmpty()) {
            throw new IllegalStateException(
                    "Environment variable '" + SupplementalVariable.StrVariable.HOME.getName() + "' is not set");
        }
        return Path.of(home);
    }

    /**
     * Reads {@value #CONFIGURATION_FILE_NAME} in the given folder. Its relative <code>keyPath</code> and
     * <code>cloudTrustStorePath</code> are resolved against that folder.
     *
     * @param homeDirPath the on-premise installation folder
     * @return the supplemental configuration
     * @throws NullPointerException if <code>homeDirPath</code> is <code>null</code>
     * @throws UncheckedIOException if the file can't be read or is not a valid configuration
     */
    public static ISupplementalConfigurationRO load(Path homeDirPath) {
        Objects.requireNonNull(homeDirPath, "homeDirPath");
        Path file = homeDirPath.resolve(CONFIGURATION_FILE_NAME);
        SupplementalConfiguration configuration;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            configuration = new ObjectMapper(false).deserialize(json, SupplementalConfiguration.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the supplemental configuration '" + file + "': " + e.getMessage(), e);
        }
        if (configuration == null) {
            throw new UncheckedIOException(new IOException("Empty supplemental configuration '" + file + "'"));
        }
        configuration.keyPath = resolve(homeDirPath, configuration.keyPath);
        configuration.cloudTrustStorePath = resolve(homeDirPath, configuration.cloudTrustStorePath);
        return configuration;
    }

    /**
     * Makes the SSL context of the connections to the 3DS cloud: trusting the certificates of
     * {@link ISupplementalConfigurationRO#getCloudTrustStorePath()} if set.
     *
     * @param supplementalConfiguration the supplemental configuration
     * @return the SSL context, or <code>null</code> (the JVM's default) if no trust store is configured
     * @throws NullPointerException if <code>supplementalConfiguration</code> is <code>null</code>
     * @throws IllegalStateException if the trust store can't be read
     */
    public static SSLContext createCloudSSLContext(ISupplementalConfigurationRO supplementalConfiguration) {
        Objects.requireNonNull(supplementalConfiguration, "supplementalConfiguration");
        String trustStorePath = supplementalConfiguration.getCloudTrustStorePath();
        if (trustStorePath == null || trustStorePath.isEmpty()) {
            return null;
        }
        String password = supplementalConfiguration.getCloudTrustStorePassword();
        try {
            KeyStore trustStore = KeyStore.getInstance(Path.of(trustStorePath).toFile(),
                    password == null ? null : password.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Can't make the cloud SSL context from trust store '" + trustStorePath + "': "
                    + e.getMessage(), e);
        }
    }

    private static String resolve(Path homeDirPath, String path) {
        return (path == null || path.isEmpty()) ? path : homeDirPath.resolve(path).toString();
    }
}
