// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.util.MatrixException;

/**
 * One event recorded by an event monitor: an object put or deleted, or the commit that closes a transaction.
 */
public class ObjectEvent
{
    /** Object type of a business object event. */
    public static final int BUSINESS_OBJECT = 1;
    /** Object type of a connection event. */
    public static final int RELATIONSHIP = 2;
    /** Object type of an admin object event. */
    public static final int ADMINISTRATION = 3;
    /** Object type of a commit event. */
    public static final int TRANSACTION = 4;

    /** Event type: object created. */
    public static final int CREATE = 1;
    /** Event type: object deleted. */
    public static final int DELETE = 2;
    /** Event type: object modified. */
    public static final int MODIFY = 3;
    /** Event type: transaction committed. */
    public static final int COMMIT = 10;

    private final int objectType;
    private final int eventType;
    private final String ceStamp;
    private final int sequenceNumber;
    private final String oid;
    private final String physicalId;
    private final String busRelType;
    private final String vault;
    private final String adminType;
    private final String adminName;
    private final String details;
    private final String timestamp;
    private final ObjectWithSelect selects;

    public ObjectEvent(int objectType, int eventType, String ceStamp, int sequenceNumber, String oid,
                       String physicalId, String busRelType, String vault, String adminType, String adminName,
                       String details, String timestamp, ObjectWithSelect selects)
    {
        this.objectType = objectType;
        this.eventType = eventType;
        this.ceStamp = ceStamp;
        this.sequenceNumber = sequenceNumber;
        this.oid = oid;
        this.physicalId = physicalId;
        this.busRelType = busRelType;
        this.vault = vault;
        this.adminType = adminType;
        this.adminName = adminName;
        this.details = details;
        this.timestamp = timestamp;
        this.selects = selects;
    }

    public static String getEventType(int eventType)
    {
        switch (eventType)
        {
            case CREATE:
                return "create";
            case DELETE:
                return "delete";
            case MODIFY:
                return "modify";
            case COMMIT:
                return "commit";
            default:
                return "event" + eventType;
        }
    }

    public static String getEventType(int objectType, int eventType)
    {
        String[] kinds = {"", "businessobject", "relationship", "admin", "transaction"};
        String kind = objectType > 0 && objectType < kinds.length ? kinds[objectType] : "object" + objectType;
        return kind + " " + getEventType(eventType);
    }

    public int getEventType()
    {
        return this.eventType;
    }

    public int getObjectType()
    {
        return this.objectType;
    }

    public int getBasicEventType()
    {
        return this.eventType;
    }

    public int getSequenceNumber()
    {
        return this.sequenceNumber;
    }

    public int getHistorySequenceNumber()
    {
        return -1;
    }

    public String getCEStamp()
    {
        return this.ceStamp;
    }

    public String getDetails()
    {
        return this.details;
    }

    public String getTimestamp()
    {
        return this.timestamp;
    }

    public String getOid()
    {
        return this.oid;
    }

    public String getPhysicalId()
    {
        return this.physicalId;
    }

    public String getVault()
    {
        return this.vault;
    }

    public String getAdminType()
    {
        return this.adminType;
    }

    public String getAdminName()
    {
        return this.adminName;
    }

    public String getAdminUser()
    {
        return null;
    }

    public String getBusRelType() throws MatrixException
    {
        return this.busRelType;
    }

    /**
     * @return the selects asked for by the processing, read when the events are served; null on deletes
     */
    public ObjectWithSelect getSelects()
    {
        return this.selects;
    }

    public boolean isTransactionEvent()
    {
        return this.objectType == TRANSACTION;
    }

    public boolean isBusinessObjectEvent()
    {
        return this.objectType == BUSINESS_OBJECT;
    }

    public boolean isRelationshipEvent()
    {
        return this.objectType == RELATIONSHIP;
    }

    public boolean isAdministrationObjectEvent()
    {
        return this.objectType == ADMINISTRATION;
    }

    public boolean isMIBAdministrationObjectEvent()
    {
        return false;
    }

    public boolean isMIBContentEvent()
    {
        return false;
    }

    /**
     * @return a copy of this event that carries the given selects
     */
    public ObjectEvent withSelects(ObjectWithSelect newSelects)
    {
        return new ObjectEvent(this.objectType, this.eventType, this.ceStamp, this.sequenceNumber, this.oid,
                               this.physicalId, this.busRelType, this.vault, this.adminType, this.adminName,
                               this.details, this.timestamp, newSelects);
    }
}
