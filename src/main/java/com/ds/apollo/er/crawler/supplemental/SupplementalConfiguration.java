/*
 * Holds the on-premise crawler settings in package-private fields, which
 * SupplementalConfigurationHelper.load fills from JSON. That method then rewrites keyPath and
 * cloudTrustStorePath as paths resolved against the home folder. Getters expose the fields
 * read-only through ISupplementalConfigurationRO, and toString lists every field but masks the
 * three passwords.
 */
package com.ds.apollo.er.crawler.supplemental;

import java.util.Collection;
import java.util.List;

/**
 * The on-premise ("supplemental") configuration of the ER crawler, as read from its JSON file (see
 * {@link SupplementalConfigurationHelper#load(java.nio.file.Path)}); the JSON names are the field names.
 */
public class SupplementalConfiguration implements ISupplementalConfigurationRO {

    /**
     * A fixed mask printed in place of any set secret, so its length says nothing about the
     * secret's length.
     */
    private static final String HIDDEN = "********";

    /**
     * False unless set, and returned by the on-premise environment as its CAS session validation
     * switch.
     */
    boolean disableCasSessionValidation;

    String passportUrl;

    String crawlerUrl;

    String casUser;

    List<String> crawlApiAuthorizedUsers;

    /**
     * Starts as localhost; a null or empty value is also replaced by localhost when the tenant
     * database context factory is made.
     */
    String enoviaServerUrl = "localhost";

    /**
     * Mandatory for the on-premise environment: a null or empty value makes its constructor throw
     * IllegalStateException.
     */
    String enoviaContextUser;

    String enoviaContextPassword;

    String enoviaContextRole;

    String cloudRegistryUrl;

    String cloudTenantName;

    String cloudIndexUnitName;

    String cloudClmAgentId;

    String cloudClmAgentPassword;

    /**
     * Rewritten by load, so a relative value like keys/k.pem becomes <home>/keys/k.pem, an
     * absolute one stays absolute, and null or empty stays as is.
     */
    String keyPath;

    /**
     * Resolved against the home folder like keyPath; when null or empty, createCloudSSLContext
     * returns null and the JVM default is used.
     */
    String cloudTrustStorePath;

    String cloudTrustStorePassword;

    public SupplementalConfiguration() {
    }

    @Override
    public boolean isDisableCasSessionValidation() {
        return disableCasSessionValidation;
    }

    @Override
    public String getPassportUrl() {
        return passportUrl;
    }

    @Override
    public String getCrawlerUrl() {
        return crawlerUrl;
    }

    @Override
    public String getCasUser() {
        return casUser;
    }

    @Override
    public Collection<String> getCrawlApiAuthorizedUsers() {
        return crawlApiAuthorizedUsers;
    }

    @Override
    public String getEnoviaServerUrl() {
        return enoviaServerUrl;
    }

    @Override
    public String getEnoviaContextUser() {
        return enoviaContextUser;
    }

    @Override
    public String getEnoviaContextPassword() {
        return enoviaContextPassword;
    }

    @Override
    public String getEnoviaContextRole() {
        return enoviaContextRole;
    }

    @Override
    public String getCloudRegistryUrl() {
        return cloudRegistryUrl;
    }

    @Override
    public String getCloudTenantName() {
        return cloudTenantName;
    }

    @Override
    public String getCloudIndexUnitName() {
        return cloudIndexUnitName;
    }

    @Override
    public String getCloudClmAgentId() {
        return cloudClmAgentId;
    }

    @Override
    public String getCloudClmAgentPassword() {
        return cloudClmAgentPassword;
    }

    @Override
    public String getKeyPath() {
        return keyPath;
    }

    @Override
    public String getCloudTrustStorePath() {
        return cloudTrustStorePath;
    }

    @Override
    public String getCloudTrustStorePassword() {
        return cloudTrustStorePassword;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SupplementalConfiguration{");
        builder.append("disableCasSessionValidation=").append(disableCasSessionValidation);
        builder.append(", passportUrl=").append(passportUrl);
        builder.append(", crawlerUrl=").append(crawlerUrl);
        builder.append(", casUser=").append(casUser);
        builder.append(", crawlApiAuthorizedUsers=").append(crawlApiAuthorizedUsers);
        builder.append(", enoviaServerUrl=").append(enoviaServerUrl);
        builder.append(", enoviaContextUser=").append(enoviaContextUser);
        builder.append(", enoviaContextPassword=").append(hide(enoviaContextPassword));
        builder.append(", enoviaContextRole=").append(enoviaContextRole);
        builder.append(", cloudRegistryUrl=").append(cloudRegistryUrl);
        builder.append(", cloudTenantName=").append(cloudTenantName);
        builder.append(", cloudIndexUnitName=").append(cloudIndexUnitName);
        builder.append(", cloudClmAgentId=").append(cloudClmAgentId);
        builder.append(", cloudClmAgentPassword=").append(hide(cloudClmAgentPassword));
        builder.append(", keyPath=").append(keyPath);
        builder.append(", cloudTrustStorePath=").append(cloudTrustStorePath);
        builder.append(", cloudTrustStorePassword=").append(hide(cloudTrustStorePassword));
        builder.append("}");
        return builder.toString();
    }

    /**
     * Keeps null as null, so the output still shows whether a secret was set at all.
     */
    private static String hide(String secret) {
        return secret == null ? null : HIDDEN;
    }
}
