package com.ds.apollo.er.crawler.ext.eco;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Base of the validators driven by a traverser: keeps the path of the attribute being validated, so that each issue
 * is reported with the attribute it concerns, such as <code>loggers[0].name</code>.
 */
public abstract class BaseValidator implements TraverserListener {

    /**
     * The path of the attribute being validated.
     */
    protected final PathStack stack = new PathStack();

    /**
     * @return the path of the attribute being validated in a human readable form, such as <code>loggers #0 > name</code>
     */
    public String getHumanPath() {
        return stack.toString(" > ", " #");
    }

    /**
     * @return the JSON path of the attribute being validated, such as <code>loggers[0].name</code>, as a one element list
     */
    public List<String> getJsonPath() {
        return Collections.singletonList(stack.toString(".", "["));
    }

    @Override
    public void enterRootElement() {
        stack.clear();
    }

    @Override
    public void exitRootElement() {
        stack.clear();
    }

    @Override
    public void enterListAttribute(String name) {
        stack.enterListAttribute(name, null);
    }

    @Override
    public void exitListAttribute() {
        stack.exitListAttribute();
    }

    @Override
    public void enterListElement(int index) {
        stack.enterListElement(index);
    }

    @Override
    public void exitListElement() {
        stack.exitListElement();
    }

    /**
     * A stack of attribute names and list indexes.
     */
    protected static final class PathStack {

        private final Deque<Object> elements = new ArrayDeque<>();

        public void enterAttribute(String name) {
            elements.addLast(Objects.requireNonNull(name, "name"));
        }

        public void exitAttribute() {
            exit(String.class);
        }

        /**
         * @param name the name of the list attribute
         * @param list the list, unused: its elements are entered one by one
         */
        public void enterListAttribute(String name, List<?> list) {
            enterAttribute(name);
        }

        public void exitListAttribute() {
            exit(String.class);
        }

        public void enterListElement(int index) {
            elements.addLast(Integer.valueOf(index));
        }

        public void exitListElement() {
            exit(Integer.class);
        }

        void clear() {
            elements.clear();
        }

        /**
         * @param attributeSeparator the separator put before each attribute but the first
         * @param indexPrefix the prefix of each list index; <code>"["</code> closes the index with <code>"]"</code>
         * @return the path, empty at the root
         */
        String toString(String attributeSeparator, String indexPrefix) {
            StringBuilder builder = new StringBuilder();
            for (Iterator<Object> it = elements.iterator(); it.hasNext();) {
                Object element = it.next();
                if (element instanceof Integer) {
                    builder.append(indexPrefix).append(element).append("[".equals(indexPrefix) ? "]" : "");
                } else {
                    if (builder.length() > 0) {
                        builder.append(attributeSeparator);
                    }
                    builder.append(element);
                }
            }
            return builder.toString();
        }

        private void exit(Class<?> expected) {
            Object last = elements.pollLast();
            if (!expected.isInstance(last)) {
                throw new IllegalStateException("Unbalanced path: exiting a " + expected.getSimpleName() + " but found '" + last + "'");
            }
        }

        @Override
        public String toString() {
            return toString(".", "[");
        }
    }
}
