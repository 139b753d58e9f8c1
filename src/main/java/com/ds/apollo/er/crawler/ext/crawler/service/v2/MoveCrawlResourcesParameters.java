/*
 * Parameters for moving crawl resources from one activity to another, given as a source name and a
 * destination name. Setters and with-methods mutate this instance, and the with-methods return it
 * for chaining.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class MoveCrawlResourcesParameters {

    /**
     * Both names start null. Validator checks each with notEmpty on its own, reports
     * sourceActivity and destActivity as separate issues, and does not compare the two.
     */
    String sourceActivity;

    String destActivity;

    public MoveCrawlResourcesParameters() {
    }

    public String getSourceActivity() {
        return sourceActivity;
    }

    public void setSourceActivity(String sourceActivity) {
        this.sourceActivity = sourceActivity;
    }

    public String getDestActivity() {
        return destActivity;
    }

    public void setDestActivity(String destActivity) {
        this.destActivity = destActivity;
    }

    public MoveCrawlResourcesParameters withSourceActivity(String sourceActivity) {
        this.sourceActivity = sourceActivity;
        return this;
    }

    public MoveCrawlResourcesParameters withDestActivity(String destActivity) {
        this.destActivity = destActivity;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MoveCrawlResourcesParameters{");
        builder.append("sourceActivity=");
        builder.append(this.sourceActivity);
        builder.append(", destActivity=");
        builder.append(this.destActivity);
        builder.append("}");
        return builder.toString();
    }
}
