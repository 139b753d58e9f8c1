package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.CrawlActivity;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.NotificationType;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.data.AttributeType;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.SelectableSet;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute;
import com.ds.apollo.er.crawler.ext.datamodel.api.Annotation;
import com.ds.apollo.er.crawler.ext.datamodel.api.AttributeDefinition;
import com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition;
import com.ds.apollo.er.crawler.ext.datamodel.api.FullTextSearch;
import com.ds.apollo.er.crawler.ext.datamodel.api.Indexed;
import com.ds.apollo.er.crawler.ext.datamodel.api.Inherited;
import com.ds.apollo.er.crawler.ext.datamodel.api.Positive;
import com.ds.apollo.er.crawler.ext.datamodel.api.Retrievable;
import com.ds.apollo.er.crawler.ext.datamodel.api.Structure;
import com.ds.apollo.er.crawler.ext.datamodel.api.Uncompressed;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * This class provides various utility methods for generating random values from a seeded {@link Random}.
 */
public class RandomGenerator
{
  private static final String UPPER_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final String LOWER_ALPHA = UPPER_ALPHA.toLowerCase(Locale.ROOT);
  private static final String NUM = "0123456789";
  private static final String ALPHANUM = UPPER_ALPHA + LOWER_ALPHA + NUM;

  private final long seed;
  private final Random rnd;
  private final EnumSet<RecordKind> enabledRecordKinds;

  public RandomGenerator(long seed)
  {
    this.seed = seed;
    this.rnd = new Random(seed);
    Set<RecordKind> set = new HashSet<>();
    for (RecordKind rk : RecordKind.values())
      if (rk.isEnabled())
        set.add(rk);
    this.enabledRecordKinds = EnumSet.copyOf(set);
  }

  public Random getRandom()
  {
    return rnd;
  }

  public long getSeed()
  {
    return seed;
  }

  public String getSeedAsStr()
  {
    return String.valueOf(seed);
  }

  public boolean randomBoolean()
  {
    return rnd.nextBoolean();
  }

  public byte[] randomBytes(int length)
  {
    byte[] bytes = new byte[length];
    rnd.nextBytes(bytes);
    return bytes;
  }

  public <T> Optional<T> randomElement(Collection<T> array)
  {
    return array.stream().skip(rnd.nextInt(array.size())).findFirst();
  }

  public ERCrawlerDataModelAttribute.Type randomDataModelType()
  {
    List<ERCrawlerDataModelAttribute.Type> types = new ArrayList<ERCrawlerDataModelAttribute.Type>();
    for (ERCrawlerDataModelAttribute.Type type : ERCrawlerDataModelAttribute.Type.values())
    {
      if (type == ERCrawlerDataModelAttribute.Type.REFERENCE) // Skip the reference type
        continue;
      types.add(type);
    }

    return types.get(randomInt(types.size()));
  }

  public String randomDateTime()
  {
    long minDay = LocalDateTime.of(1970, 1, 1, 0, 0, 0).toEpochSecond(ZoneOffset.UTC);
    long maxDay = LocalDateTime.now(ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC);

    // Now we pic a random point between minDay and maxDay
    long pickInEpoch = rnd.longs(minDay, maxDay).findFirst().getAsLong();

    // Pick a random nanosecond
    LocalDateTime randomLdt = LocalDateTime.ofEpochSecond(pickInEpoch, randomInt(999999999), ZoneOffset.UTC);
    ZonedDateTime zonedDateTime = randomLdt.atZone(ZoneId.systemDefault());

    return ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER.format(zonedDateTime);
  }

  public float randomFloat()
  {
    return rnd.nextFloat();
  }

  public String randomId()
  {
    final StringJoiner stringJoiner = new StringJoiner(".");
    for (int i = 0; i < 4; i++)
      stringJoiner.add(randomString(5, "1234567890"));
    return stringJoiner.toString();
  }

  public int randomInt()
  {
    return rnd.nextInt();
  }

  public int randomInt(int i)
  {
    return rnd.nextInt(i);
  }

  public long randomLong()
  {
    return rnd.nextLong();
  }

  public Record randomPayload(RecordKind rk, String pid, Collection<AttributeType> attributeTypes)
  {
    Record.Builder recordBuilder = new Record.Builder();

    List<String> keys = new ArrayList<>(attributeTypes.size());
    for (AttributeType at : attributeTypes)
      keys.add("attribute[" + at.getFullyQualifiedName() + "]");

    List<String> values = new ArrayList<>();

    for (AttributeType at : attributeTypes)
    {
      int valCount = 1;
      if (at.isMultivalued())
        valCount = Math.max(1, randomInt(5));
      StringBuilder value = new StringBuilder();
      for (int i = 0; i < valCount; ++i)
      {
        switch (at.getValueType())
        {
          case REFERENCE:
          case STRING:
          case TEXT:
            value.append(randomString(14));
            break;
          case INTEGER:
            value.append(String.valueOf(randomInt()));
            break;
          case BOOLEAN:
            value.append(String.valueOf(randomBoolean()));
            break;
          case FLOAT:
            value.append(String.valueOf(randomFloat()));
            break;
          case DATETIME:
            value.append(randomDateTime());
            break;
          case BINARY:
            value.append(new String(randomBytes(10), StandardCharsets.UTF_8));
            break;
        }

        if (i + 1 < valCount)
          value.append("\u0007");
      }
      values.add(value.toString());
    }

    // Generate the random attributes (If any)
    for (ERCrawlerDataModelAttribute dma : ERCrawlerDataModel.listAttributesForClass(rk.getERDataModelClass()))
      generateRandomKeyValue(dma.getValueSelectable(), dma.getStructure(), dma.getType(), keys, values);

    // Generate the random selectables (If any)
    // @formatter:off
		SelectableSet selectableSet = ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS.getSelectableSet(rk);
		if(selectableSet!=null) {
			// Some stuff are still added so we have to remove them
			Set<String> remainingSelectables = new HashSet<>(selectableSet.getSelectables());
			
			// Extracts the value selectable of each DataModelAttribute that is in the rk DataModelClass
			// and collects them into a List
			remainingSelectables.removeAll(ERCrawlerDataModel.listAttributesForClass(rk.getERDataModelClass()).stream().map(dma -> dma.getValueSelectable()).collect(Collectors.toList()));
			
			for(String entry : remainingSelectables) {
				generateRandomKeyValue(entry, null, ERCrawlerDataModelAttribute.Type.STRING, keys, values);
			}
		}
		// @formatter:on

    // Interface and link payloads get a "type" value by default
    if (rk == RecordKind.INTERFACE || rk == RecordKind.LINK)
      generateRandomKeyValue("type", null, ERCrawlerDataModelAttribute.Type.STRING, keys, values);

    recordBuilder.withKeyValues(keys, values);
    return recordBuilder.build(rk, Optional.empty());
  }

  public Record randomPayload(String connectorId)
  {
    return randomPayload(connectorId, rnd.nextInt(10));
  }

  public Record randomPayload(String connectorId, RecordKind rk)
  {
    return randomPayload(connectorId, rk, rnd.nextInt(10));
  }

  public Record randomPayload(String connectorId, int numberAttributes)
  {
    return randomPayload(connectorId, randomRecordKind(), numberAttributes);
  }

  public Record randomPayload(String connectorId, RecordKind rk, int numberAttributes)
  {
    List<AttributeType> attributeTypes = new ArrayList<>();
    AttributeType.Builder attributeTypeBuilder = new AttributeType.Builder();
    for (int i = 0; i < numberAttributes; ++i)
    {
      AttributeType at = randomTypeAttribute(connectorId, attributeTypeBuilder);
      attributeTypes.add(at);
    }
    return randomPayload(rk, randomString(6), attributeTypes);
  }

  public String randomPhysicalId()
  {
    return randomString(32, "ABCDEF1234567890");
  }

  public RecordKind randomRecordKind()
  {
    return randomRecordKind(enabledRecordKinds);
  }

  public RecordKind randomRecordKind(EnumSet<RecordKind> enabledList)
  {
    int n = randomInt(enabledList.size());
    return enabledList.toArray(new RecordKind[enabledList.size()])[n];
  }

  public String randomString(int n)
  {
    return randomString(n, ALPHANUM);
  }

  public String randomString(int n, String allowedChars)
  {
    final StringBuilder sb = new StringBuilder(n);
    for (int i = 0; i < n; i++)
    {
      char c = allowedChars.charAt(rnd.nextInt(allowedChars.length()));
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * This function will return a string of the same length as src but that does not match it
   */
  public String randomString(String src)
  {
    Objects.requireNonNull(src, "src");
    if (src.length() <= 2)
      throw new IllegalArgumentException("src length MUST BE greater than or equals to 2");
    String res = null;
    do
    {
      res = randomString(src.length(), ALPHANUM);
    }
    while (res.equals(src));
    return res;
  }

  public AttributeType randomTypeAttribute(String connectorId, AttributeType.Builder builder)
  {
    // Set The builder to create a random AttributeType
    builder.withMultivalued(randomBoolean());

    AttributeType at = builder.build(connectorId, randomString(16), null, randomDataModelType());
    builder.recycle();
    return at;
  }

  public IIndexingOrder randomIndexingOrder(String hint, EnumSet<RecordKind> enabledList)
  {

    return randomIndexingOrder(null, hint, enabledList);
  }

  public IIndexingOrder randomIndexingOrder(String connectorId)
  {
    String hint = null;
    if (randomBoolean())
      hint = String.valueOf(randomLong());
    return randomIndexingOrder(connectorId, hint);
  }

  public IIndexingOrder randomIndexingOrder(String parentId, String connectorId, EnumSet<RecordKind> enabledList)
  {
    if (randomBoolean())
      return new PutRecordOrder(randomPayload(connectorId), connectorId, parentId);
    else
    {
      RecordKind rk = randomRecordKind(enabledList);
      String id;
      // Business objects/ connection ID's are PIDs while other types can be user generated
      if (rk == RecordKind.BUSINESS_OBJECT || rk == RecordKind.CONNECTION)
        id = randomPhysicalId();
      else
        id = randomId();
      return new DeleteRecordOrder(id, rk, connectorId, randomId(), parentId);
    }
  }

  public IIndexingOrder randomIndexingOrder(String connectorId, String parentId)
  {
    if (randomBoolean())
      return new PutRecordOrder(randomPayload(connectorId), connectorId, parentId);
    else
      return new DeleteRecordOrder(randomPhysicalId(), randomRecordKind(), connectorId, randomId(), parentId);
  }

  public PutRecordOrder randomPutRecordOrder(String connectorId)
  {
    return randomPutRecordOrder(null, connectorId);
  }

  public PutRecordOrder randomPutRecordOrder(String parentId, String connectorId)
  {
    return new PutRecordOrder(randomPayload(connectorId), connectorId, parentId);
  }

  public DeleteRecordOrder randomDeleteRecordOrder(String connectorId)
  {
    return randomDeleteRecordOrder(null, connectorId);
  }

  public DeleteRecordOrder randomDeleteRecordOrder(String parentId, String connectorId)
  {
    Record payload = randomPayload(connectorId);
    return new DeleteRecordOrder(payload.getId(), payload.getKind(), connectorId, payload.getId(), parentId);
  }

  public PutRecordOrder randomPutRecordOrder(String parentId, String connectorId, int numberOfAttribute)
  {
    return new PutRecordOrder(randomPayload(connectorId, numberOfAttribute), connectorId, parentId);
  }

  public PutDataModelClassOrder randomPutDataModelClassOrder(String connectorId)
  {
    ClassDefinition cd = randomClassDefinition();
    String classExternalId = "pkg." + cd.getName();
    return new PutDataModelClassOrder(classExternalId, cd, connectorId);
  }

  public DeleteDataModelClassOrder randomDeleteDataModelClassOrder(String connectorId)
  {
    ClassDefinition cd = randomClassDefinition();
    return new DeleteDataModelClassOrder(cd.getName(), connectorId, null);
  }

  public AttributeDefinition randomAttributeDefinition()
  {
    AttributeDefinition ad = new AttributeDefinition();
    ad.setName(randomString(16));
    ad.setDescription(randomString(64));
    ad.setParent(randomString(16));
    ad.setStructure(randomStructure());
    ad.setTypeParameter(randomString(8));

    int howMany = Math.max(1, randomInt(10));
    List<Annotation> annotations = new ArrayList<Annotation>();
    for (int i = 0; i < howMany; ++i)
      annotations.add(randomAnnotation());
    ad.setAnnotations(annotations);
    return ad;
  }

  public NotificationOrder randomNotificationOrder(String connectorId)
  {
    return new NotificationOrder(randomNotificationType(), randomNotificationKind(), connectorId, randomString(16), randomString(16), randomCrawlActivity(), randomString(16));
  }

  private NotificationType randomNotificationType()
  {
    EnumSet<NotificationType> typeList = EnumSet.<NotificationType>allOf(NotificationType.class);
    int n = randomInt(typeList.size());
    return typeList.toArray(new NotificationType[typeList.size()])[n];
  }

  private NotificationKind randomNotificationKind()
  {
    EnumSet<NotificationKind> kindList = EnumSet.<NotificationKind>allOf(NotificationKind.class);
    int n = randomInt(kindList.size());
    return kindList.toArray(new NotificationKind[kindList.size()])[n];

  }

  private CrawlActivity randomCrawlActivity()
  {
    EnumSet<CrawlActivity> activityList = EnumSet.<CrawlActivity>allOf(CrawlActivity.class);
    int n = randomInt(activityList.size());
    return activityList.toArray(new CrawlActivity[activityList.size()])[n];
  }

  private ClassDefinition randomClassDefinition()
  {
    ClassDefinition result = new ClassDefinition();
    result.setAbstractClass(randomBoolean());
    result.setDescription(randomString(32));
    result.setName(randomId());

    int howMany = Math.max(1, randomInt(10));
    List<String> parents = new ArrayList<>();
    for (int i = 0; i < howMany; ++i)
      parents.add(randomString(8));
    result.setParents(parents);

    howMany = Math.max(1, randomInt(10));
    List<Annotation> annotations = new ArrayList<Annotation>();
    for (int i = 0; i < howMany; ++i)
      annotations.add(randomAnnotation());
    result.setAnnotations(annotations);

    howMany = Math.max(1, randomInt(10));
    List<AttributeDefinition> attributeDefinitions = new ArrayList<>();
    for (int i = 0; i < howMany; ++i)
      attributeDefinitions.add(randomAttributeDefinition());
    result.setAttributeDefinitions(attributeDefinitions);

    return result;
  }

  private Structure randomStructure()
  {
    EnumSet<Structure> structures = EnumSet.<Structure>allOf(Structure.class);
    int n = randomInt(structures.size());
    return structures.toArray(new Structure[structures.size()])[n];
  }

  public Annotation randomAnnotation()
  {
    switch (randomInt(5))
    {
      case 0:
        return new Indexed();
      case 1:
        return new FullTextSearch();
      case 2:
        return new Positive();
      case 3:
        return new Retrievable();
      case 4:
        return new Inherited();
      default:
        return new Uncompressed();
    }
  }

  private final boolean generateRandomKeyValue(String valueSelectable, ERCrawlerDataModelAttribute.Structure structure, ERCrawlerDataModelAttribute.Type attrType, List<String> keys, List<String> values)
  {
    int valCount = 1;
    StringBuilder value = new StringBuilder();
    if (structure != null)
    {
      switch (structure)
      {
        case COLLECTION:
          valCount = Math.max(1, randomInt(5)); // Up to 4 values
          break;
        case LIST:
          valCount = Math.max(1, randomInt(5)); // Up to 4 values
          break;
        case INVERTED_MAP:
        case MAP:
        case MULTIMAP:
          // Random key values are not generated for maps
          return false;
        default:
          throw new UnsupportedOperationException(structure.toString());
      }
    }

    for (int i = 0; i < valCount; ++i)
    {
      switch (attrType)
      {
        case REFERENCE:
        case STRING:
        case TEXT:
          value.append(randomString(14));
          break;
        case INTEGER:
          value.append(String.valueOf(randomInt()));
          break;
        case BOOLEAN:
          value.append(String.valueOf(randomBoolean()));
          break;
        case FLOAT:
          value.append(String.valueOf(randomFloat()));
          break;
        case DATETIME:
          value.append(randomDateTime());
          break;
        case BINARY:
          value.append(new String(randomBytes(10), StandardCharsets.UTF_8));
          break;
        default:
          throw new UnsupportedOperationException(attrType.toString());
      }

      if (i + 1 < valCount)
        value.append("\u0007");
    }
    keys.add(valueSelectable);
    values.add(value.toString());
    return true;
  }
}
