package com.ds.apollo.er.crawler.supplemental;

import java.util.Collection;

/**
 * Read-only view of the on-premise ("supplemental") configuration of the ER crawler, read from
 * {@value SupplementalConfigurationHelper#CONFIGURATION_FILE_NAME} in the {@link SupplementalVariable.StrVariable#HOME}
 * folder. Its <code>toString()</code> hides the passwords.
 */
public interface ISupplementalConfigurationRO {

    /**
     * @return <code>true</code> to install no CAS filter and accept every request without a CAS session check
     */
    boolean isDisableCasSessionValidation();

    /**
     * @return the 3DPassport (CAS server) URL, such as <code>https://host/3dpassport</code>; required unless
     *         {@link #isDisableCasSessionValidation()}
     */
    String getPassportUrl();

    /**
     * @return the URL the crawler service is reached at, such as <code>https://host:port</code> (the CAS service);
     *         required unless {@link #isDisableCasSessionValidation()}
     */
    String getCrawlerUrl();

    /**
     * @return the CAS user authorized to call the crawl API (in addition to the VPLMAdmin persons), or
     *         <code>null</code>
     */
    String getCasUser();

    /**
     * @return the users authorized to call the crawl API (in addition to the VPLMAdmin persons), or <code>null</code>
     */
    Collection<String> getCrawlApiAuthorizedUsers();

    /**
     * @return the ENOVIA server URL, <code>"localhost"</code> (the default) for the in-process ENOVIA kernel
     */
    String getEnoviaServerUrl();

    /**
     * @return the ENOVIA context user (mandatory)
     */
    String getEnoviaContextUser();

    /**
     * @return the ENOVIA context password, or <code>null</code>
     */
    String getEnoviaContextPassword();

    /**
     * @return the ENOVIA context role, or <code>null</code>
     */
    String getEnoviaContextRole();

    /**
     * @return the 3DS cloud registry URL (CloudDFS end point)
     */
    String getCloudRegistryUrl();

    /**
     * @return the 3DS cloud tenant name (CloudDFS end point)
     */
    String getCloudTenantName();

    /**
     * @return the only index unit name a CloudDFS end point may use
     */
    String getCloudIndexUnitName();

    /**
     * @return the CLM agent id on the 3DS cloud (CloudDFS end point)
     */
    String getCloudClmAgentId();

    /**
     * @return the CLM agent password on the 3DS cloud, encrypted with the {@link #getKeyPath()} key, or plain
     */
    String getCloudClmAgentPassword();

    /**
     * @return the path of the key file that decrypts {@link #getCloudClmAgentPassword()}
     */
    String getKeyPath();

    /**
     * @return the path of the trust store (any type the JDK detects, such as PKCS12 or JKS) holding the 3DS cloud's
     *         certificate authorities, or <code>null</code> to use the JVM's default trust store
     */
    String getCloudTrustStorePath();

    /**
     * @return the password of {@link #getCloudTrustStorePath()}, or <code>null</code>
     */
    String getCloudTrustStorePassword();
}
