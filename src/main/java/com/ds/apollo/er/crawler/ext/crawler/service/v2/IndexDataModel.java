/*
 * Result holder that presents an index data model as a list of DataModelFragment objects.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import com.ds.apollo.er.crawler.ext.datamodel.api.DataModelFragment;

import java.util.List;

public class IndexDataModel {

    /**
     * Stored by reference: the setter and the with-method keep the caller's list, so later changes
     * to that list show through getFragments; the field is null until set.
     */
    List<DataModelFragment> fragments;

    public IndexDataModel() {
    }

    public List<DataModelFragment> getFragments() {
        return fragments;
    }

    public void setFragments(List<DataModelFragment> fragments) {
        this.fragments = fragments;
    }

    public IndexDataModel withFragments(List<DataModelFragment> fragments) {
        this.fragments = fragments;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IndexDataModel{");
        builder.append("fragments=");
        builder.append(this.fragments);
        builder.append("}");
        return builder.toString();
    }
}
