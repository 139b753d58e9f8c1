/*
 * Parameters holding one useText flag, set through a setter or through a chaining with-method that
 * returns the same instance.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class GetIndexDataModelParameters {

    /**
     * Defaults to false, so Validator's notNull check fails only when null is set explicitly.
     */
    Boolean useText = false;

    public GetIndexDataModelParameters() {
    }

    public Boolean isUseText() {
        return useText;
    }

    public void setUseText(Boolean useText) {
        this.useText = useText;
    }

    public GetIndexDataModelParameters withUseText(Boolean useText) {
        this.useText = useText;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetIndexDataModelParameters{");
        builder.append("useText=");
        builder.append(this.useText);
        builder.append("}");
        return builder.toString();
    }
}
