/*
 * Renders an ICrawlerEnvironment as multi-line debug text: a header, then one tab-indented
 * name='value' line for each crawler integer and boolean variable that is set in the process
 * environment, then fixed lines for the database API version, context user, user-agent flag,
 * context role, the three directories as absolute paths and the notification flag. Everything is
 * read at call time, so environment variables and factory state are sampled live, and the text
 * ends with the closing quote of the last entry rather than a line separator.
 */
package com.ds.apollo.er.crawler;

import java.util.Objects;

public class CrawlerEnvironmentHelper {

    private CrawlerEnvironmentHelper() {
    }

    /**
     * Rejects a null environment with a NullPointerException naming the argument.
     */
    public static final String toDebugString(ICrawlerEnvironment crawlerEnvironment) {

        Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");

        final StringBuilder sb = new StringBuilder();

        sb.append("Crawler environment:");

        // Only variables set in the process environment are listed, but the printed value is the
        // effective one: with ER_CRAWLER_ID_QUERY_PAGE_SIZE=abc the variable counts as defined,
        // parsing fails and the line shows the default 1024.
        for (final CrawlerVariable.IntVariable cv : CrawlerVariable.IntVariable.values()) {

            if (!cv.isDefined()) {
                continue;
            }

            sb.append(System.lineSeparator());
            sb.append("\t");
            sb.append(cv.getName());
            sb.append("='");
            sb.append(cv.getValue());
            sb.append("'");
        }

        for (final CrawlerVariable.BooleanVariable cv : CrawlerVariable.BooleanVariable.values()) {

            if (!cv.isDefined()) {
                continue;
            }

            sb.append(System.lineSeparator());
            sb.append("\t");
            sb.append(cv.getName());
            sb.append("='");
            sb.append(cv.getValue());
            sb.append("'");
        }

        // The entries from here on are always appended, whether or not any variable is set.
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.api.version");
        sb.append("='");
        sb.append(crawlerEnvironment.getMatrixApiVersion().toString());
        sb.append("'");

        // A null context user or role is printed as empty quotes rather than the text null.
        final String enoviaContextUser = crawlerEnvironment.getTenantDatabaseContextFactory().getEnoviaContextUser();
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.context.user");
        sb.append("='");
        sb.append(enoviaContextUser == null ? ""
                : crawlerEnvironment.getTenantDatabaseContextFactory().getEnoviaContextUser());
        sb.append("'");

        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.context.useUserAgentAuth");
        sb.append("='");
        sb.append(crawlerEnvironment.getTenantDatabaseContextFactory().usesUserAgentAuth());
        sb.append("'");

        final String enoviaContextRole = crawlerEnvironment.getTenantDatabaseContextFactory().getEnoviaContextRole();
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.context.role");
        sb.append("='");
        sb.append(enoviaContextRole == null ? "" : enoviaContextRole);
        sb.append("'");

        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("storageDirPath");
        sb.append("='");
        // Paths are made absolute, so a relative storage path appears resolved against the process
        // working directory.
        sb.append(crawlerEnvironment.getStorageDirPath().toAbsolutePath().toString());
        sb.append("'");

        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("logDirPath");
        sb.append("='");
        sb.append(crawlerEnvironment.getLogDirPath().toAbsolutePath().toString());
        sb.append("'");

        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("dataSetsRootDirPath");
        sb.append("='");
        sb.append(crawlerEnvironment.getDataSetsRootDirPath().toAbsolutePath().toString());
        sb.append("'");

        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("shouldNotifyCrawlingStatus");
        sb.append("='");
        sb.append(crawlerEnvironment.shouldNotifyCrawlingStatus());
        sb.append("'");

        return sb.toString();
    }
}
