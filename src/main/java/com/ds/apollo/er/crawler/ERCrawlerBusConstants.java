/*
 * Holds constants for messages the crawler sends over a bus: a chunk content size limit, item
 * types, order parameter names and item attribute names, each named enum exposing its string id
 * through getId. The size limit is decimal, 1000000 bytes rather than 1048576.
 */
package com.ds.apollo.er.crawler;

public class ERCrawlerBusConstants {

    /**
     * Maximum size allowed for the content of message chunks sent by the er-crawler.
     */
    public static final int MESSAGE_CHUNK_MAX_SIZE_BYTES = 1 * 1000 * 1000; // 1MB
    
    public static enum ItemType {
        ER_DOCUMENT, ER_DATA_MODEL_CLASS
    }

    public static final class Order {
        public static final String SOURCE = "com.ds.apollo.er.crawler";

        public static enum ParameterName {
            /**
             * getId gives the parameter key, e.g. ITEM_TYPE maps to itemType; this SOURCE constant
             * is a key, while Order.SOURCE holds a value string.
             */
            SOURCE("source"), ITEM_TYPE("itemType"), ITEM_CLASS_NAME("itemClassName"), EXPRESSION("expression");

            private final String id;

            private ParameterName(final String id) {
                this.id = id;
            }

            public String getId() {
                return this.id;
            }
        }

        private Order() {

        }
    }

    public static final class Item {
        public static enum AttributeName {
            CONTENT("content");

            private final String id;

            private AttributeName(final String id) {
                this.id = id;
            }

            public String getId() {
                return this.id;
            }
        }

        private Item() {

        }
    }

    private ERCrawlerBusConstants() {

    }
}
