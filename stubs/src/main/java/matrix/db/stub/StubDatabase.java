// Stand-in for the ENOVIA database client: the in-memory database behind matrix.db, matrix.util,
// com.matrixone.jdl and com.dassault_systemes.enovia.db.
package matrix.db.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.matrixone.jdl.bosSelectArraySt;
import com.matrixone.jdl.bosSelectObjectsDataSt;
import com.matrixone.jdl.bosSelectValueSt;

import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;
import matrix.db.ObjectWithSelect;
import matrix.db.stub.Store.Monitor;
import matrix.db.stub.Store.Obj;
import matrix.db.stub.Store.Tenant;
import matrix.util.MatrixException;

/**
 * The stand-in for the ENOVIA database: an in-memory database read from the JSON data file named by the system
 * property {@value #FILE_PROPERTY} (or the environment variable ENOVIA_STUB_DB). The file is read again when it
 * changes on disk, and the differences (objects added, changed or removed) are recorded, one transaction per tenant,
 * in every event monitor of the tenant. Event monitors, pages, programs and tenants added by MQL live in memory only.
 * One lock guards everything.
 */
public final class StubDatabase
{
    /** The system property that names the data file. */
    public static final String FILE_PROPERTY = "enovia.stub.db";

    static final String NOT_FOUND = "Error: #1500178: ";

    private static final String DEFAULT_VERSION = "V6R2023x";
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";
    private static final String GENERIC_DATE_FORMAT = "yyyy/MM/dd'@'HH:mm:ss:z";
    private static final List<String> DEFAULT_DATE_SELECTS =
        List.of("originated", "modified", "start", "end", "actual", "scheduled", "reservedstart", "time");

    private static StubDatabase instance;

    final ReentrantLock lock = new ReentrantLock();
    private final Path file;
    private long fileTime = -1;
    private long fileSize = -1;
    private String fileText = "";
    private long transactionCounter;

    String version = DEFAULT_VERSION;
    String dateFormatPattern = DEFAULT_DATE_FORMAT;
    final Set<String> dateSelects = new LinkedHashSet<>(DEFAULT_DATE_SELECTS);
    final Map<String, String> users = new HashMap<>();
    final Map<String, String> environment = new HashMap<>();
    Tenant global = new Tenant("");
    final Map<String, Tenant> tenants = new LinkedHashMap<>();
    /** Event monitors per tenant name ("" for the global tenant); they outlive reloads. */
    final Map<String, Map<String, Monitor>> monitors = new HashMap<>();
    /** Admin objects added by MQL (pages, programs), per tenant; they outlive reloads. */
    final Map<String, Tenant> added = new HashMap<>();
    /** Tenants added by MQL; they outlive reloads. */
    final Set<String> mqlTenants = new LinkedHashSet<>();

    private StubDatabase(Path file)
    {
        this.file = file;
    }

    /**
     * @return the database of the data file named by the setting, read on first use or when the setting changes
     * @throws IllegalStateException if no data file is set or it can't be read
     */
    public static synchronized StubDatabase get()
    {
        String name = System.getProperty(FILE_PROPERTY, System.getenv("ENOVIA_STUB_DB"));
        if (name == null || name.isBlank())
        {
            throw new IllegalStateException("No data file for the ENOVIA stand-in: set the system property '"
                                            + FILE_PROPERTY + "' (or ENOVIA_STUB_DB) to a JSON data file");
        }
        Path path = Path.of(name).toAbsolutePath();
        if (instance == null || !instance.file.equals(path))
        {
            StubDatabase db = new StubDatabase(path);
            db.refresh();
            instance = db;
        }
        return instance;
    }

    public static SimpleDateFormat genericDateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat(GENERIC_DATE_FORMAT, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public String version()
    {
        this.lock.lock();
        try
        {
            refresh();
            return this.version;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * @return the database date format (data file "dateFormat"), in the JVM's time zone
     */
    public SimpleDateFormat dateFormat()
    {
        return new SimpleDateFormat(this.dateFormatPattern, Locale.ENGLISH);
    }

    public String environment(String name)
    {
        this.lock.lock();
        try
        {
            refresh();
            return this.environment.getOrDefault(name, "");
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Checks a login: the tenant must exist; when the data file lists users, the user must be one of them with its
     * password, or with a password file (a path whose file holds the password).
     */
    public void login(String user, String password, String tenant) throws MatrixException
    {
        this.lock.lock();
        try
        {
            refresh();
            if (tenant != null && !tenant.isEmpty() && !this.tenants.containsKey(tenant))
            {
                throw new MatrixException("Error: #1500010: Tenant '" + tenant + "' does not exist");
            }
            if (!this.users.isEmpty())
            {
                String expected = this.users.get(user);
                String given = password;
                if (given != null && !given.isEmpty() && Files.isRegularFile(Path.of(given)))
                {
                    given = Files.readString(Path.of(given), StandardCharsets.UTF_8).trim();
                }
                if (expected == null || !expected.equals(given))
                {
                    throw new MatrixException("Error: #1000001: Authentication failed for user '" + user + "'");
                }
            }
        }
        catch (IOException e)
        {
            throw new MatrixException("Error: cannot read the password file: " + e.getMessage());
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Runs one MQL command.
     */
    public String mql(Context context, String command, String[] args) throws MatrixException
    {
        this.lock.lock();
        try
        {
            refresh();
            return new Mql(this, tenant(context)).run(command, args);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Runs a query over the business objects, connections or paths of the context's tenant.
     *
     * @return the selects asked for, one map per object found
     */
    public List<Map<String, List<String>>> query(Context context, String kind, String typePattern,
                                                 String vaultPattern, String where, Collection<String> selects)
    throws MatrixException
    {
        this.lock.lock();
        try
        {
            refresh();
            Tenant t = tenant(context);
            Where.Test test = Where.compile(where, dateFormat());
            List<Map<String, List<String>>> results = new ArrayList<>();
            for (Obj o : t.objects(kind).values())
            {
                String vault = o.first("vault");
                if (Store.matches(typePattern, o.first("type")) && (vault.isEmpty() || Store.matches(vaultPattern, vault))
                    && test.test(o))
                {
                    results.add(selectAll(o, selects));
                }
            }
            return results;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    static Map<String, List<String>> selectAll(Obj o, Collection<String> selects)
    {
        Map<String, List<String>> data = new LinkedHashMap<>();
        for (String select : selects)
        {
            data.putAll(Store.select(o, select));
        }
        return data;
    }

    /**
     * @return the selects of the paths found among the given ids
     */
    public List<Map<String, List<String>>> loadPaths(Context context, String[] ids, Collection<String> selects)
    throws MatrixException
    {
        this.lock.lock();
        try
        {
            refresh();
            Tenant t = tenant(context);
            List<Map<String, List<String>>> results = new ArrayList<>();
            for (String id : ids)
            {
                Obj path = t.paths.get(id);
                if (path != null)
                {
                    results.add(selectAll(path, selects));
                }
            }
            return results;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Loads business objects or connections by id: one value array per id, in order, over one strings table; values
     * of date selects (last segment in "dateSelects") that are in the database date format are flagged as dates.
     */
    public bosSelectObjectsDataSt loadByIds(Context context, boolean businessObjects, String[] idTypePairs,
                                            Function<String, Set<String>> selectsPerType)
    {
        bosSelectObjectsDataSt result = new bosSelectObjectsDataSt();
        this.lock.lock();
        try
        {
            refresh();
            Tenant t = tenant(context);
            Map<String, Obj> objects = t.objects(businessObjects ? Store.BO : Store.REL);
            List<String> strings = new ArrayList<>();
            Map<String, Integer> index = new HashMap<>();
            List<bosSelectArraySt> list = new ArrayList<>();
            SimpleDateFormat format = dateFormat();
            for (int i = 0; i + 1 < idTypePairs.length; i += 2)
            {
                Obj o = objects.get(idTypePairs[i]);
                if (o == null)
                {
                    result.errmsg = (businessObjects ? "Business object '" : "Connection '") + idTypePairs[i]
                                    + "' does not exist";
                    return result;
                }
                List<bosSelectValueSt> values = new ArrayList<>();
                for (Map.Entry<String, List<String>> e : selectAll(o, selectsPerType.apply(idTypePairs[i + 1])).entrySet())
                {
                    bosSelectValueSt v = new bosSelectValueSt();
                    v.nameIndex = intern(e.getKey(), strings, index);
                    v.valueIndex = intern(String.join("\u0007", e.getValue()), strings, index);
                    String key = e.getKey();
                    String last = key.substring(key.lastIndexOf('.') + 1);
                    if (this.dateSelects.contains(last) && !e.getValue().isEmpty()
                        && e.getValue().stream().allMatch(s -> isDate(s, format)))
                    {
                        v.type = 4;
                    }
                    values.add(v);
                }
                bosSelectArraySt array = new bosSelectArraySt();
                array.array = values.toArray(new bosSelectValueSt[0]);
                list.add(array);
            }
            result.objects.list = list.toArray(new bosSelectArraySt[0]);
            result.objects.strings = strings.toArray(new String[0]);
            return result;
        }
        catch (MatrixException e)
        {
            result.errmsg = e.getMessage();
            return result;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    private static int intern(String s, List<String> strings, Map<String, Integer> index)
    {
        return index.computeIfAbsent(s, k ->
        {
            strings.add(k);
            return strings.size() - 1;
        });
    }

    private static boolean isDate(String s, SimpleDateFormat format)
    {
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        return format.parse(s, position) != null && position.getIndex() == s.length();
    }

    /**
     * Serves the events of a monitor to a processor in chunks, with the selects read now; the processor runs
     * outside the lock.
     */
    public void processEvents(Context context, String monitorName, String[] boSelects, String[] coSelects,
                              int pageSize, ObjectEventMonitor.objectEventProcessor processor)
    throws MatrixException
    {
        List<ObjectEvent> events = new ArrayList<>();
        this.lock.lock();
        try
        {
            refresh();
            Tenant t = tenant(context);
            for (ObjectEvent event : monitor(t.name, monitorName).events)
            {
                boolean bo = event.isBusinessObjectEvent();
                if ((bo || event.isRelationshipEvent()) && event.getEventType() != ObjectEvent.DELETE)
                {
                    Obj o = (bo ? t.bos : t.rels).get(event.getOid());
                    Map<String, List<String>> data = o == null ? new LinkedHashMap<>()
                                                                : selectAll(o, Arrays.asList(bo ? boSelects : coSelects));
                    event = event.withSelects(new ObjectWithSelect(data));
                }
                events.add(event);
            }
        }
        finally
        {
            this.lock.unlock();
        }
        int chunkSize = pageSize > 0 ? pageSize : Math.max(1, events.size());
        boolean all = true;
        for (int i = 0; i < events.size(); i += chunkSize)
        {
            ObjectEventList chunk = new ObjectEventList();
            chunk.addAll(events.subList(i, Math.min(events.size(), i + chunkSize)));
            if (!processor.processChunk(context, chunk))
            {
                all = false;
                break;
            }
        }
        processor.done(context);
        if (all && processor.purgeAll())
        {
            Set<String> served = new LinkedHashSet<>();
            events.forEach(e -> served.add(e.getCEStamp()));
            purgeEvents(context, monitorName, served);
        }
    }

    /**
     * Removes the events of the given transactions from a monitor.
     */
    public void purgeEvents(Context context, String monitorName, Set<String> transactionIds) throws MatrixException
    {
        this.lock.lock();
        try
        {
            refresh();
            monitor(tenant(context).name, monitorName).events.removeIf(e -> transactionIds.contains(e.getCEStamp()));
        }
        finally
        {
            this.lock.unlock();
        }
    }

    Monitor monitor(String tenant, String name) throws MatrixException
    {
        Monitor m = this.monitors.computeIfAbsent(tenant, k -> new LinkedHashMap<>()).get(name);
        if (m == null)
        {
            throw new MatrixException(NOT_FOUND + "Event monitor '" + name + "' does not exist");
        }
        return m;
    }

    Tenant tenant(Context context) throws MatrixException
    {
        String name = context.getTenant();
        if (name == null || name.isEmpty())
        {
            return this.global;
        }
        Tenant t = this.tenants.get(name);
        if (t == null)
        {
            throw new MatrixException("Error: #1500010: Tenant '" + name + "' does not exist");
        }
        return t;
    }

    String now()
    {
        return dateFormat().format(new Date());
    }

    /**
     * Reads the data file again if it changed on disk, and records the differences as events.
     */
    void refresh()
    {
        try
        {
            long time = Files.getLastModifiedTime(this.file).toMillis();
            long size = Files.size(this.file);
            if (time == this.fileTime && size == this.fileSize)
            {
                return;
            }
            String text = Files.readString(this.file, StandardCharsets.UTF_8);
            this.fileTime = time;
            this.fileSize = size;
            if (text.equals(this.fileText))
            {
                return;
            }
            boolean first = this.fileText.isEmpty();
            load(JsonParser.parseString(text).getAsJsonObject(), !first);
            this.fileText = text;
        }
        catch (IOException | RuntimeException e)
        {
            this.fileTime = -1;
            if (this.fileText.isEmpty())
            {
                throw new IllegalStateException("Cannot read the ENOVIA stand-in data file '" + this.file + "': "
                                                + e.getMessage(), e);
            }
            // keep the last good data while the file is being rewritten
        }
    }

    private void load(JsonObject json, boolean recordChanges)
    {
        String newVersion = json.has("version") ? json.get("version").getAsString() : DEFAULT_VERSION;
        String newDateFormat = json.has("dateFormat") ? json.get("dateFormat").getAsString() : DEFAULT_DATE_FORMAT;
        Tenant newGlobal = Store.parseTenant("", json.getAsJsonObject("global"));
        Map<String, Tenant> newTenants = new LinkedHashMap<>();
        if (json.has("tenants"))
        {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("tenants").entrySet())
            {
                newTenants.put(e.getKey(), Store.parseTenant(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        for (String name : this.mqlTenants)
        {
            if (this.tenants.containsKey(name))
            {
                newTenants.putIfAbsent(name, this.tenants.get(name));
            }
        }
        this.version = newVersion;
        this.dateFormatPattern = newDateFormat;
        this.dateSelects.clear();
        this.dateSelects.addAll(DEFAULT_DATE_SELECTS);
        if (json.has("dateSelects"))
        {
            json.getAsJsonArray("dateSelects").forEach(e -> this.dateSelects.add(e.getAsString()));
        }
        this.users.clear();
        if (json.has("users"))
        {
            json.getAsJsonObject("users").entrySet().forEach(e -> this.users.put(e.getKey(), e.getValue().getAsString()));
        }
        if (json.has("environment"))
        {
            json.getAsJsonObject("environment").entrySet()
                .forEach(e -> this.environment.put(e.getKey(), e.getValue().getAsString()));
        }
        if (recordChanges)
        {
            recordChanges(this.global, newGlobal);
            for (Tenant t : newTenants.values())
            {
                Tenant old = this.tenants.get(t.name);
                if (old != null)
                {
                    recordChanges(old, t);
                }
            }
        }
        for (Tenant t : newTenants.values())
        {
            mergeAdded(t);
        }
        mergeAdded(newGlobal);
        this.global = newGlobal;
        this.tenants.clear();
        this.tenants.putAll(newTenants);
    }

    private void mergeAdded(Tenant t)
    {
        Tenant extra = this.added.get(t.name);
        if (extra != null)
        {
            extra.admin.forEach((kind, objects) -> t.objects(kind).putAll(objects));
        }
    }

    /**
     * Records in every monitor of the tenant one transaction holding an event per business object, connection or
     * admin object added ("create"), changed ("modify") or removed ("delete") whose event type the monitor has,
     * closed by a commit event whose sequence number is the count of the transaction's events.
     */
    private void recordChanges(Tenant before, Tenant after)
    {
        Map<String, Monitor> tenantMonitors = this.monitors.get(after.name);
        if (tenantMonitors == null || tenantMonitors.isEmpty())
        {
            return;
        }
        List<Object[]> changes = new ArrayList<>();
        diff(before.bos, after.bos, ObjectEvent.BUSINESS_OBJECT, null, changes);
        diff(before.rels, after.rels, ObjectEvent.RELATIONSHIP, null, changes);
        Set<String> kinds = new LinkedHashSet<>(before.admin.keySet());
        kinds.addAll(after.admin.keySet());
        kinds.remove("vault");
        for (String kind : kinds)
        {
            diff(before.objects(kind), after.objects(kind), ObjectEvent.ADMINISTRATION, kind, changes);
        }
        Instant at = Instant.now();
        String stamp = at.getEpochSecond() + "." + (++this.transactionCounter);
        String timestamp = genericDateFormat().format(Date.from(at));
        String micros = String.valueOf(ChronoUnit.MICROS.between(Instant.EPOCH, at));
        for (Monitor m : tenantMonitors.values())
        {
            List<ObjectEvent> events = new ArrayList<>();
            for (Object[] change : changes)
            {
                int objectType = (Integer) change[0];
                int eventType = (Integer) change[1];
                Obj o = (Obj) change[2];
                String adminKind = (String) change[3];
                if (!m.eventTypes.contains(ObjectEvent.getEventType(eventType)))
                {
                    continue;
                }
                int sequence = events.size() + 1;
                if (adminKind == null)
                {
                    events.add(new ObjectEvent(objectType, eventType, stamp, sequence, o.id, o.first("physicalid"),
                                               o.first("type"), o.first("vault"), null, null, null, timestamp, null));
                }
                else
                {
                    String id = o.first("id").isEmpty() ? adminKind + ":" + o.adminKey() : o.first("id");
                    events.add(new ObjectEvent(objectType, eventType, stamp, sequence, id, null, null, null, adminKind,
                                               o.name(), adminKind + " \"" + o.name() + "\"", timestamp, null));
                }
            }
            if (!events.isEmpty())
            {
                events.add(new ObjectEvent(ObjectEvent.TRANSACTION, ObjectEvent.COMMIT, stamp, events.size() + 1, null,
                                           null, null, null, null, null, micros, timestamp, null));
                m.events.addAll(events);
            }
        }
    }

    private static void diff(Map<String, Obj> before, Map<String, Obj> after, int objectType, String adminKind,
                             List<Object[]> changes)
    {
        Set<String> keys = new LinkedHashSet<>(before.keySet());
        keys.addAll(after.keySet());
        for (String key : keys)
        {
            Obj old = before.get(key);
            Obj now = after.get(key);
            int eventType;
            if (old == null)
            {
                eventType = ObjectEvent.CREATE;
            }
            else if (now == null)
            {
                eventType = ObjectEvent.DELETE;
            }
            else if (!Objects.equals(old.base, now.base) || !Objects.equals(old.ref1, now.ref1)
                     || !Objects.equals(old.ref2, now.ref2))
            {
                eventType = ObjectEvent.MODIFY;
            }
            else
            {
                continue;
            }
            changes.add(new Object[] {objectType, eventType, now != null ? now : old, adminKind});
        }
    }
}
