// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

/**
 * A content change between two branch iterations (MIB).
 */
public class ContentDelta
{
    private final String action;
    private final String contentUrl;
    private final String physicalId;
    private final String type;
    private final String branchIteration;

    public ContentDelta(String action, String contentUrl, String physicalId, String type, String branchIteration)
    {
        this.action = action;
        this.contentUrl = contentUrl;
        this.physicalId = physicalId;
        this.type = type;
        this.branchIteration = branchIteration;
    }

    public String getAction()
    {
        return this.action;
    }

    public String getContentURL()
    {
        return this.contentUrl;
    }

    public String getPhysicalID()
    {
        return this.physicalId;
    }

    public String getType()
    {
        return this.type;
    }

    public String getBranchIteration()
    {
        return this.branchIteration;
    }

    public String getFrom()
    {
        return "";
    }

    public String getTo()
    {
        return "";
    }

    public String getToBranch()
    {
        return "";
    }
}
