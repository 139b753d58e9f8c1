/*
 * Immutable counts describing a transaction's contents: events, record puts and deletes, data
 * model class puts and deletes, and loading failures for both kinds of put. Values are stored
 * exactly as given; nothing checks them against each other or against the orders of a
 * TransactionOrder.
 */
package com.ds.apollo.er.crawler.bus;

public class TransactionOrderStats {

    private final int nbEvents;
    private final int nbPutRecordLoadingFailure;
    private final int nbPutRecord;
    private final int nbDeleteRecord;
    private final int nbPutDataModelClass;
    private final int nbPutDataModelClassLoadingFailure;
    private final int nbDeleteDataModelClass;

    /**
     * Parameter order differs from field order: nbPutRecord comes before
     * nbPutRecordLoadingFailure, and nbPutDataModelClass before its loading-failure count. Callers
     * passing ints by position must follow this list, or counts end up swapped silently.
     */
    public TransactionOrderStats(
            int nbEvents
            , int nbPutRecord
            , int nbPutRecordLoadingFailure
            , int nbDeleteRecord
            , int nbPutDataModelClass
            , int nbPutDataModelClassLoadingFailure
            , int nbDeleteDataModelClass) {

        this.nbEvents = nbEvents;

        this.nbPutRecordLoadingFailure = nbPutRecordLoadingFailure;
        this.nbPutRecord = nbPutRecord;
        this.nbDeleteRecord = nbDeleteRecord;

        this.nbPutDataModelClass = nbPutDataModelClass;
        this.nbPutDataModelClassLoadingFailure = nbPutDataModelClassLoadingFailure;
        this.nbDeleteDataModelClass = nbDeleteDataModelClass;
    }

    public int getNbDeleteRecord() {
        return nbDeleteRecord;
    }

    public int getNbEvents() {
        return nbEvents;
    }

    public int getNbPutRecordLoadingFailure() {
        return nbPutRecordLoadingFailure;
    }

    public int getNbPutRecord() {
        return nbPutRecord;
    }

    public int getNbPutDataModelClass() {
        return nbPutDataModelClass;
    }

    public int getNbPutDataModelClassLoadingFailure() {
        return nbPutDataModelClassLoadingFailure;
    }

    public int getNbDeleteDataModelClass() {
        return nbDeleteDataModelClass;
    }

    @Override
    public String toString() {

        // Labelled "TransactionStats", and the record loading-failure count is printed before the
        // record put count.
        return "TransactionStats [nbEvents='" + nbEvents
                + "', nbPutRecordLoadingFailure='" + nbPutRecordLoadingFailure
                + "', nbPutRecord='" + nbPutRecord
                + "', nbDeleteRecord='" + nbDeleteRecord
                + "', nbPutDataModelClass='" + nbPutDataModelClass
                + "', nbPutDataModelClassLoadingFailure='" + nbPutDataModelClassLoadingFailure
                + "', nbDeleteDataModelClass='" + nbDeleteDataModelClass
                + "']";
    }
}
