/*
 * Checks configuration values by acting as a Traverser listener: each nested validator class
 * creates a Validator bound to the caller's issue collector and runs the matching traversal, which
 * calls the enter hooks below. Each check pushes an attribute name or list index onto the
 * inherited path stack, passes the value to a rule, reports any message against the current human
 * and JSON paths, then pops. The stack must stay balanced for later paths to be right.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import com.ds.apollo.er.crawler.ext.eco.BaseValidator;
import com.ds.apollo.er.crawler.ext.eco.ObjectIssueCollector;

import java.util.List;

public class Validator extends BaseValidator implements TraverserListener {

    private final ObjectIssueCollector issueCollector;


    /**
     * Private, so the nested validator classes are the only way to create one.
     */
    private Validator(final ObjectIssueCollector issueCollector) {
        this.issueCollector = issueCollector;
    }

    /**
     * Checks eight fields in turn, two with notNull and six with positive, reading each value
     * before pushing its name and popping the name again afterwards. For example, a
     * maxQueuedCrawlJobs value rejected by positive is reported while the path ends in
     * maxQueuedCrawlJobs.
     */
    public void enterCrawlerConfiguration(CrawlerConfiguration object) {
        Boolean previousValue = object.isComputeTenantStats();
        stack.enterAttribute("computeTenantStats");
        // Through ifPresent an error is reported only when the rule returns a message, so each
        // attribute gets at most one.
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.notNull(previousValue).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        Boolean previousValue2 = object.isEnableOwnershipVectorsUpdaterService();
        stack.enterAttribute("enableOwnershipVectorsUpdaterService");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.notNull(previousValue2).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        Long previousValue3 = object.getIncrementalCrawlIntervalInMilli();
        stack.enterAttribute("incrementalCrawlIntervalInMilli");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.positive(previousValue3).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        Integer previousValue4 = object.getMaxCompletedCrawlJobStatuses();
        stack.enterAttribute("maxCompletedCrawlJobStatuses");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.positive(previousValue4).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        Integer previousValue5 = object.getMaxEventsPerTransaction();
        stack.enterAttribute("maxEventsPerTransaction");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.positive(previousValue5).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        Integer previousValue6 = object.getMaxQueuedCrawlJobs();
        stack.enterAttribute("maxQueuedCrawlJobs");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.positive(previousValue6).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        Integer previousValue7 = object.getNbDataLoaderThreads();
        stack.enterAttribute("nbDataLoaderThreads");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.positive(previousValue7).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        Integer previousValue8 = object.getNbParallelCrawlJobs();
        stack.enterAttribute("nbParallelCrawlJobs");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.positive(previousValue8).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();
    }

    /**
     * The level must pass notNull and the name notEmpty; each rule runs inside its own attribute,
     * so a report points at level or at name.
     */
    public void enterLoggerConfiguration(LoggerConfiguration object) {
        LogLevel previousValue = object.getLevel();
        stack.enterAttribute("level");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.notNull(previousValue).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();

        String previousValue2 = object.getName();
        stack.enterAttribute("name");
        com.ds.apollo.er.crawler.ext.eco.validator.Validator.notEmpty(previousValue2).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );
        stack.exitAttribute();
    }

    /**
     * Runs before the traverser walks the entries. It calls enterListAttribute even when the list
     * is null and exitListAttribute in every case, which keeps the stack balanced, and each entry
     * gets a notNull check under its index. This is the only place a null entry is checked, since
     * the traverser skips null entries, while non-null ones are checked later in
     * enterLoggerConfiguration.
     */
    public void enterLoggingConfiguration(LoggingConfiguration object) {
        stack.enterListAttribute("loggers", object.getLoggers());
        if(object.getLoggers() != null) {
            List<LoggerConfiguration> previousValue = object.getLoggers();
            for(int idx = 0; idx < previousValue.size(); ++idx) {
                LoggerConfiguration element;
                element = previousValue.get(idx);
                stack.enterListElement(idx);

                com.ds.apollo.er.crawler.ext.eco.validator.Validator.notNull(element).ifPresent( s -> issueCollector.reportError(getHumanPath(), getJsonPath(), s) );

                stack.exitListElement();
            }
        }
        stack.exitListAttribute();
    }

    /**
     * Creates a new Validator for each call, bound to the collector passed in, and walks the
     * object from the root.
     */
    public static class CrawlerConfigurationValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<CrawlerConfiguration> {

        @Override
        public void validate(CrawlerConfiguration object, ObjectIssueCollector issueCollector) {
            Traverser.traverseCrawlerConfiguration(object, new Validator(issueCollector));
        }
    }

    public static class LoggerConfigurationValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<LoggerConfiguration> {

        @Override
        public void validate(LoggerConfiguration object, ObjectIssueCollector issueCollector) {
            Traverser.traverseLoggerConfiguration(object, new Validator(issueCollector));
        }
    }

    public static class LoggingConfigurationValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<LoggingConfiguration> {

        @Override
        public void validate(LoggingConfiguration object, ObjectIssueCollector issueCollector) {
            Traverser.traverseLoggingConfiguration(object, new Validator(issueCollector));
        }
    }
}
