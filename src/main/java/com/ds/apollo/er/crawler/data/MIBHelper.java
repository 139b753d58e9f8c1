/*
 * Builds slash-separated content identifiers and underscore-joined names from content URL parts,
 * branch UUIDs and module UUIDs, and parses branch and iteration segments back out. Builders strip
 * a leading 'branch:', 'module:' or 'cid:' first, so prefixed and bare UUIDs give the same result.
 * The parsers return null when no text follows the '/' they look for.
 */
package com.ds.apollo.er.crawler.data;

public class MIBHelper {

    private static final String BRANCH_UUID_PREFIX = "branch:";

    private static final String CONTENT_URL_PREFIX = "cid:";

    public final static String createContentURI(String contentURLPart, String branchUUID, String contentLocalId)
    {
        return createFullyQualifiedContentId(contentURLPart, branchUUID, contentLocalId);
    }

    /**
     * branchUUID must be non-null since its prefix is checked; 'cu', 'branch:b1', '7' gives
     * 'cu/b1/7'.
     */
    public final static String createFullyQualifiedContentId(String contentURLPart, String branchUUID, String contentLocalId)
    {
        return contentURLPart + "/" + getBranchUUIDWithoutPrefix(branchUUID) + "/" + contentLocalId;
    }

    /**
     * A null or empty branch returns contentURLPart unchanged, with no trailing '/'.
     */
    public final static String createFullyQualifiedContentId(String contentURLPart, String branchUUID)
    {
        return branchUUID == null || branchUUID.isEmpty() ? contentURLPart : contentURLPart + "/" + getBranchUUIDWithoutPrefix(branchUUID);
    }

    /**
     * Strips a leading 'cid:' from the URL first, so 'cid:cu' and 'cu' yield the same identifier.
     */
    public final static String createContentURIUsingContentURL(String contentURL, String branchUUID, String contentLocalId)
    {
        return createFullyQualifiedContentId(getContentURLWithoutPrefix(contentURL), branchUUID, contentLocalId);
    }

    /**
     * 'module:m' with 'branch:b' gives 'm_b'; both arguments must be non-null.
     */
    public final static String createMIBAccessBusinessObjectName(String moduleUUID, String branchUUID)
    {
        return getModuleUUIDWithoutPrefix(moduleUUID) + "_" + getBranchUUIDWithoutPrefix(branchUUID);
    }

    /**
     * Adds the prefix unconditionally, so pass a bare UUID or the prefix appears twice.
     */
    public static final String prefixBranchUUID(String branchUUID)
    {
        return BRANCH_UUID_PREFIX + branchUUID;
    }

    public static final String getContentURLWithoutPrefix(String contentURL)
    {
        if (contentURL.startsWith(CONTENT_URL_PREFIX)) {
            return contentURL.substring(CONTENT_URL_PREFIX.length());
        } else {
            return contentURL;
        }
    }

    /**
     * Removes a single leading 'branch:' and returns any other text unchanged.
     */
    public static final String getBranchUUIDWithoutPrefix(String branchUUID)
    {
        if (branchUUID.startsWith(BRANCH_UUID_PREFIX)) {
            return branchUUID.substring(BRANCH_UUID_PREFIX.length());
        } else {
            return branchUUID;
        }
    }

    private static final String MODULE_UUID_PREFIX = "module:";

    public static final String getModuleUUIDWithoutPrefix(String moduleUUID)
    {
        if (moduleUUID.startsWith(MODULE_UUID_PREFIX)) {
            return moduleUUID.substring(MODULE_UUID_PREFIX.length());
        }
        return moduleUUID;
    }

    /**
     *
     * @param contentURI
     * @return the branch id (uuid without prefix) of the {@code contentURI}
     */
    public final static String getBranchFromContentURI(String contentURI)
    {
        //ASSUMES CONTENT URL WITHOUT PREFIX: cid:
        // "xxx/bbb/1" -> "bbb"
        // "xxx/bbb" -> "bbb"
        // "xxxx/bbb/" -> "bbb"
        // "xxxx" -> null
        // "xxxx/" -> null
        int idx = contentURI.indexOf('/');
        // The remainder after the first '/' is cut at its own last '/', so 'x/b/c/1' gives 'b/c';
        // the guard returns null when the first '/' is the final character.
        if (idx >= 0 && ((contentURI.length() - 1) > idx)) {
            String branchAndLocalId = contentURI.substring(idx + 1);
            idx = branchAndLocalId.lastIndexOf('/');
            if (idx >= 0 && branchAndLocalId.length() > idx) {
                return branchAndLocalId.substring(0, idx);
            }
            return branchAndLocalId;
        }
        return null;
    }

    public final static String getIterationFromDeltaBranchIteration(String branchIteration)
    {
        // "branch:xxx/1" -> "1"
        // "/1" -> "1"
        // "/" -> null
        // "1" -> null
        final int idx = branchIteration.lastIndexOf('/');
        // Only the text after the last '/' is returned, so 'branch:b/2/5' gives '5'.
        if (idx >= 0 && ((branchIteration.length() - 1) > idx)) {
            return branchIteration.substring(idx + 1);
        }
        return null;
    }

    /**
     * Prints the results of the sample inputs listed in the two parsers' comments to standard
     * output.
     */
    public final static void main(String[] args)
    {
        System.out.println(getIterationFromDeltaBranchIteration("branch:xxx/1"));
        System.out.println(getIterationFromDeltaBranchIteration("/1"));
        System.out.println(getIterationFromDeltaBranchIteration("/"));
        System.out.println(getIterationFromDeltaBranchIteration("1"));

        System.out.println(getBranchFromContentURI("xxx/bbb/1"));
        System.out.println(getBranchFromContentURI("xxx/bbb"));
        System.out.println(getBranchFromContentURI("xxxx/bbb/"));
        System.out.println(getBranchFromContentURI("xxxx"));
        System.out.println(getBranchFromContentURI("xxxx/"));
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private MIBHelper() {}

}
