// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

/**
 * The id of a content (MIB).
 */
public class ContentID
{
    private final String contentId;

    public ContentID(String contentId)
    {
        this.contentId = contentId;
    }

    public String getContentID()
    {
        return this.contentId;
    }
}
