package com.ds.apollo.er.crawler.ext.eco;

/**
 * Listener of an object traversal: the traverser calls it on entering and leaving the root object, the list
 * attributes and their elements. Every method does nothing by default.
 */
public interface TraverserListener {

    default void enterRootElement() {
    }

    default void exitRootElement() {
    }

    default void enterListAttribute(String name) {
    }

    default void exitListAttribute() {
    }

    default void enterListElement(int index) {
    }

    default void exitListElement() {
    }
}
