// Stand-in for the ENOVIA database client: the MQL commands the crawler sends, parsed and answered from the store.
package matrix.db.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import matrix.db.stub.Store.Monitor;
import matrix.db.stub.Store.Obj;
import matrix.db.stub.Store.Tenant;
import matrix.util.MatrixException;

/**
 * One MQL command: tokenized (quotes kept together), its $n arguments put in place of the tokens that are exactly
 * "$n" (bare or quoted), then dispatched on its verb and kind. Answers "list", "print", "add", "modify", "delete",
 * "clear" of event monitors, tenants, pages, programs and admin objects, "print system", "query link ... json" and
 * "set system inivar".
 */
final class Mql
{
    private static final Pattern ARG = Pattern.compile("\\$(\\d+)");
    private static final Set<String> KEYWORDS = Set.of("select", "dump", "where", "all", "tenantonly", "json");
    private static final Map<String, String> LIST_PREFIX = Map.ofEntries(Map.entry("type", "business"),
                                                                         Map.entry("pathtype", "Path type"),
                                                                         Map.entry("dimension", "business dimension"),
                                                                         Map.entry("linktype", "Link type"));

    private final StubDatabase db;
    private final Tenant tenant;
    private List<String> tokens;
    private int pos;

    Mql(StubDatabase db, Tenant tenant)
    {
        this.db = db;
        this.tenant = tenant;
    }

    String run(String command, String[] args) throws MatrixException
    {
        this.tokens = tokenize(command, args);
        this.pos = 0;
        String verb = next().toLowerCase(Locale.ROOT);
        String kind = next().toLowerCase(Locale.ROOT);
        switch (verb)
        {
            case "list":
                return list(kind);
            case "print":
                return print(kind);
            case "add":
                return add(kind);
            case "modify":
            case "mod":
                return modify(kind);
            case "delete":
            case "del":
                return delete(kind);
            case "clear":
                return clear(kind);
            case "query":
                return query(kind);
            case "set":
                return set(kind);
            default:
                throw unsupported(command);
        }
    }

    private static MatrixException unsupported(String what)
    {
        return new MatrixException("Error: #1900068: '" + what + "' is not supported by the ENOVIA stand-in");
    }

    static List<String> tokenize(String command, String[] args) throws MatrixException
    {
        List<String> out = new ArrayList<>();
        String s = command.trim();
        if (s.endsWith(";"))
        {
            s = s.substring(0, s.length() - 1);
        }
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            String token;
            // Quotes have no escape here: a quoted token ends at the next quote of the same kind,
            // so a value can never contain that quote.
            if (c == '\'' || c == '"')
            {
                int end = s.indexOf(c, i + 1);
                if (end < 0)
                {
                    throw new MatrixException("Error: #1900068: unbalanced quote in '" + command + "'");
                }
                token = s.substring(i + 1, end);
                i = end + 1;
            }
            else
            {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)))
                {
                    i++;
                }
                token = s.substring(start, i);
            }
            Matcher m = ARG.matcher(token);
            if (m.matches())
            {
                int n = Integer.parseInt(m.group(1));
                if (n < 1 || n > args.length)
                {
                    throw new MatrixException("Error: #1900068: no argument for '" + token + "' in '" + command + "'");
                }
                token = args[n - 1];
            }
            out.add(token);
        }
        return out;
    }

    private boolean more()
    {
        return this.pos < this.tokens.size();
    }

    private String peek()
    {
        return more() ? this.tokens.get(this.pos) : "";
    }

    private boolean accept(String word)
    {
        if (more() && peek().equalsIgnoreCase(word))
        {
            this.pos++;
            return true;
        }
        return false;
    }

    private String next() throws MatrixException
    {
        if (!more())
        {
            throw new MatrixException("Error: #1900068: incomplete command '" + String.join(" ", this.tokens) + "'");
        }
        return this.tokens.get(this.pos++);
    }

    /**
     * The tail "[where EXPR] [all] [select S...] [dump [SEP]] [json]" of list, print and query.
     */
    private final class Tail
    {
        String where;
        final List<String> selects = new ArrayList<>();
        String dump;
        boolean json;

        Tail() throws MatrixException
        {
            while (more())
            {
                String word = next().toLowerCase(Locale.ROOT);
                switch (word)
                {
                    case "where":
                        this.where = next();
                        break;
                    // The scope words are read and dropped, so object lists and link queries read
                    // only this command's tenant, while the ENOVIA client uses them to widen or
                    // narrow the query scope across tenants.
                    case "all":
                    case "tenantonly":
                        break;
                    case "select":
                        while (more() && !KEYWORDS.contains(peek().toLowerCase(Locale.ROOT)))
                        {
                            this.selects.add(next());
                        }
                        break;
                    case "dump":
                        this.dump = more() && !KEYWORDS.contains(peek().toLowerCase(Locale.ROOT)) ? next() : ",";
                        break;
                    case "json":
                        this.json = true;
                        break;
                    default:
                        throw unsupported(word + " in '" + String.join(" ", Mql.this.tokens) + "'");
                }
            }
        }

        /**
         * @return the object printed: its values joined by the dump separator, or a header line and key = value lines
         */
        String format(String header, Map<String, List<String>> data)
        {
            if (this.dump != null)
            {
                List<String> values = new ArrayList<>();
                for (String select : this.selects)
                {
                    List<String> v = Store.orEmpty(data.get(select));
                    if (v.isEmpty())
                    {
                        values.add("");
                    }
                    values.addAll(v);
                }
                return String.join(this.dump, values);
            }
            StringBuilder sb = new StringBuilder(header);
            for (Map.Entry<String, List<String>> e : data.entrySet())
            {
                for (String v : e.getValue())
                {
                    sb.append('\n').append("    ").append(e.getKey()).append(" = ").append(v);
                }
            }
            return sb.toString();
        }

        /**
         * @return per select, the values of all the keys it expands to
         */
        Map<String, List<String>> selectFlat(Obj o)
        {
            Map<String, List<String>> data = new LinkedHashMap<>();
            for (String select : this.selects)
            {
                List<String> values = new ArrayList<>();
                Store.select(o, select).values().forEach(values::addAll);
                data.put(select, values);
            }
            return data;
        }
    }

    private String list(String kind) throws MatrixException
    {
        String pattern = more() && !KEYWORDS.contains(peek().toLowerCase(Locale.ROOT)) ? next() : "*";
        if (kind.equals("contentid"))
        {
            throw unsupported("list contentid (MIB)");
        }
        Tail tail = new Tail();
        List<String> lines = new ArrayList<>();
        if (kind.equals("tenant"))
        {
            for (Tenant t : this.db.tenants.values())
            {
                if (Store.matches(pattern, t.name))
                {
                    lines.add(tail.format("tenant " + t.name, tenantSelects(t, tail.selects)));
                }
            }
            return String.join("\n", lines);
        }
        if (kind.equals("eventmonitor"))
        {
            for (String name : monitors().keySet())
            {
                if (Store.matches(pattern, name))
                {
                    lines.add(name);
                }
            }
            // Any where or select tail given for event monitors has been parsed by Tail but is
            // ignored, so only the matching names are listed.
            return String.join("\n", lines);
        }
        Where.Test test = Where.compile(tail.where, this.db.dateFormat());
        String prefix = LIST_PREFIX.getOrDefault(kind, kind);
        for (Obj o : this.tenant.objects(kind).values())
        {
            if ((Store.matches(pattern, o.name()) || Store.matches(pattern, o.adminKey())) && test.test(o))
            {
                if (tail.selects.isEmpty())
                {
                    lines.add(o.name());
                }
                else if (tail.dump != null)
                {
                    lines.add(tail.format("", tail.selectFlat(o)));
                }
                else
                {
                    lines.add(tail.format(prefix + " " + o.name(), StubDatabase.selectAll(o, tail.selects)));
                }
            }
        }
        return String.join("\n", lines);
    }

    private Map<String, List<String>> tenantSelects(Tenant t, List<String> selects)
    {
        Map<String, List<String>> data = new LinkedHashMap<>();
        Pattern monitorSelect = Pattern.compile("eventmonitor\\[([^\\]]*)\\]\\.(.+)");
        for (String select : selects)
        {
            Matcher m = monitorSelect.matcher(select);
            List<String> values = new ArrayList<>();
            if (select.equals("name"))
            {
                values.add(t.name);
            }
            else if (select.equals("active"))
            {
                values.add(t.active ? "TRUE" : "FALSE");
            }
            else if (m.matches())
            {
                Monitor monitor = this.db.monitors.computeIfAbsent(t.name, k -> new LinkedHashMap<>()).get(m.group(1));
                if (monitor != null)
                {
                    values.addAll(monitorSelect(monitor, m.group(2)));
                    if (m.group(2).equals("name"))
                    {
                        values.set(0, monitor.name + "@@" + t.name);
                    }
                }
            }
            data.put(select, values);
        }
        return data;
    }

    private Map<String, Monitor> monitors()
    {
        return this.db.monitors.computeIfAbsent(this.tenant.name, k -> new LinkedHashMap<>());
    }

    private static List<String> monitorSelect(Monitor m, String select)
    {
        Matcher property = Pattern.compile("property\\[([^\\]]*)\\]\\.(name|value)").matcher(select);
        if (property.matches())
        {
            String value = m.properties.get(property.group(1));
            if (value == null)
            {
                return List.of();
            }
            return List.of(property.group(2).equals("name") ? property.group(1) : value);
        }
        switch (select)
        {
            case "name":
                return List.of(m.name);
            case "count":
                return List.of(String.valueOf(m.events.size()));
            case "event":
                return new ArrayList<>(m.eventTypes);
            case "originated":
                return List.of(m.originated);
            default:
                return List.of();
        }
    }

    private String print(String kind) throws MatrixException
    {
        String name = next();
        Tail tail = new Tail();
        switch (kind)
        {
            case "eventmonitor":
            {
                Monitor m = this.db.monitor(this.tenant.name, name);
                Map<String, List<String>> data = new LinkedHashMap<>();
                for (String select : tail.selects)
                {
                    data.put(select, monitorSelect(m, select));
                }
                return tail.format("eventmonitor " + name, data);
            }
            case "system":
            {
                Map<String, List<String>> data = new LinkedHashMap<>();
                String value = this.tenant.system.get(name);
                for (String select : tail.selects)
                {
                    data.put(select, value == null ? List.of() : List.of(value));
                }
                return tail.format("system " + name, data);
            }
            default:
            {
                Obj o = this.tenant.objects(kind).get(name);
                if (o == null)
                {
                    throw new MatrixException(StubDatabase.NOT_FOUND + kind + " '" + name + "' does not exist");
                }
                return tail.format(kind + " " + name, tail.selectFlat(o));
            }
        }
    }

    private String add(String kind) throws MatrixException
    {
        String name = next();
        switch (kind)
        {
            case "eventmonitor":
            {
                if (monitors().containsKey(name))
                {
                    throw new MatrixException("Error: #1500029: eventmonitor '" + name + "' not unique");
                }
                Monitor m = new Monitor(name, this.db.now());
                while (more())
                {
                    String word = next();
                    // Words other than event are skipped without error, one at a time, so other
                    // clauses of the command are dropped rather than stored or rejected.
                    if (word.equalsIgnoreCase("event"))
                    {
                        m.eventTypes.add(next());
                    }
                }
                monitors().put(name, m);
                return "";
            }
            case "tenant":
            {
                if (this.db.tenants.containsKey(name))
                {
                    throw new MatrixException("Error: #1500029: tenant '" + name + "' not unique");
                }
                Tenant t = new Tenant(name);
                t.active = !accept("inactive");
                this.db.tenants.put(name, t);
                this.db.mqlTenants.add(name);
                return "";
            }
            case "page":
            case "program":
            {
                if (this.tenant.objects(kind).containsKey(name))
                {
                    throw new MatrixException("Error: #1500029: " + kind + " '" + name + "' not unique");
                }
                Obj o = new Obj(kind, "");
                o.base.put("name", new ArrayList<>(List.of(name)));
                o.base.put("originated", List.of(this.db.now()));
                readFields(o);
                o.all.putAll(o.base);
                this.tenant.objects(kind).put(name, o);
                this.db.added.computeIfAbsent(this.tenant.name, Tenant::new).objects(kind).put(name, o);
                return "";
            }
            default:
                throw unsupported("add " + kind);
        }
    }

    private void readFields(Obj o) throws MatrixException
    {
        // Each remaining pair of tokens is stored as a field and its value, with the field name
        // lowercased and not checked; an odd number of tokens ends in the incomplete-command error
        // from next().
        while (more())
        {
            String field = next().toLowerCase(Locale.ROOT);
            o.base.put(field, List.of(next()));
        }
        o.base.put("modified", List.of(this.db.now()));
    }

    private String modify(String kind) throws MatrixException
    {
        String name = next();
        switch (kind)
        {
            case "eventmonitor":
            {
                Monitor m = this.db.monitor(this.tenant.name, name);
                if (accept("name"))
                {
                    String newName = next();
                    if (monitors().containsKey(newName))
                    {
                        throw new MatrixException("Error: #1500029: eventmonitor '" + newName + "' not unique");
                    }
                    monitors().remove(name);
                    m.name = newName;
                    monitors().put(newName, m);
                    return "";
                }
                boolean add = accept("add");
                if (!add && !accept("remove"))
                {
                    throw unsupported("modify eventmonitor " + peek());
                }
                String what = next().toLowerCase(Locale.ROOT);
                String item = next();
                if (what.equals("property"))
                {
                    if (add)
                    {
                        m.properties.put(item, accept("value") ? next() : "");
                    }
                    else
                    {
                        m.properties.remove(item);
                    }
                }
                else if (what.equals("event"))
                {
                    if (add)
                    {
                        m.eventTypes.add(item);
                    }
                    else
                    {
                        m.eventTypes.remove(item);
                    }
                }
                else
                {
                    throw unsupported("modify eventmonitor " + what);
                }
                return "";
            }
            case "tenant":
            {
                Tenant t = this.db.tenants.get(name);
                if (t == null)
                {
                    throw new MatrixException(StubDatabase.NOT_FOUND + "tenant '" + name + "' does not exist");
                }
                t.active = accept("active") || !accept("inactive") && t.active;
                return "";
            }
            case "page":
            case "program":
            {
                Obj o = this.tenant.objects(kind).get(name);
                if (o == null)
                {
                    throw new MatrixException(StubDatabase.NOT_FOUND + kind + " '" + name + "' does not exist");
                }
                readFields(o);
                o.all.putAll(o.base);
                return "";
            }
            default:
                throw unsupported("modify " + kind);
        }
    }

    private String delete(String kind) throws MatrixException
    {
        String name = next();
        switch (kind)
        {
            case "eventmonitor":
                this.db.monitor(this.tenant.name, name);
                monitors().remove(name);
                return "";
            case "tenant":
                if (this.db.tenants.remove(name) == null)
                {
                    throw new MatrixException(StubDatabase.NOT_FOUND + "tenant '" + name + "' does not exist");
                }
                this.db.mqlTenants.remove(name);
                this.db.monitors.remove(name);
                return "";
            case "page":
            case "program":
                if (this.tenant.objects(kind).remove(name) == null)
                {
                    throw new MatrixException(StubDatabase.NOT_FOUND + kind + " '" + name + "' does not exist");
                }
                this.db.added.computeIfAbsent(this.tenant.name, Tenant::new).objects(kind).remove(name);
                return "";
            default:
                throw unsupported("delete " + kind);
        }
    }

    private String clear(String kind) throws MatrixException
    {
        if (!kind.equals("eventmonitor"))
        {
            throw unsupported("clear " + kind);
        }
        Monitor m = this.db.monitor(this.tenant.name, next());
        if (accept("event"))
        {
            String type = next();
            m.events.removeIf(e -> matrix.db.ObjectEvent.getEventType(e.getEventType()).equalsIgnoreCase(type));
        }
        else
        {
            m.events.clear();
        }
        return "";
    }

    /**
     * "query link type PATTERN where EXPR select S... json": a JSON array of {"selectdata": {select: value or
     * [values]}}.
     */
    private String query(String kind) throws MatrixException
    {
        if (!kind.equals("link") || !accept("type"))
        {
            throw unsupported("query " + kind);
        }
        String typePattern = next();
        Tail tail = new Tail();
        Where.Test test = Where.compile(tail.where, this.db.dateFormat());
        JsonArray array = new JsonArray();
        for (Obj o : this.tenant.links.values())
        {
            if (Store.matches(typePattern, o.first("type")) && test.test(o))
            {
                JsonObject data = new JsonObject();
                for (Map.Entry<String, List<String>> e : StubDatabase.selectAll(o, tail.selects).entrySet())
                {
                    if (e.getValue().size() == 1)
                    {
                        data.addProperty(e.getKey(), e.getValue().get(0));
                    }
                    else
                    {
                        JsonArray values = new JsonArray();
                        e.getValue().forEach(values::add);
                        data.add(e.getKey(), values);
                    }
                }
                JsonObject item = new JsonObject();
                item.add("selectdata", data);
                array.add(item);
            }
        }
        return array.isEmpty() ? "" : new Gson().toJson(array);
    }

    private String set(String kind) throws MatrixException
    {
        if (!kind.equals("system") || !accept("inivar") || !accept("set"))
        {
            throw unsupported("set " + kind);
        }
        String name = next();
        this.db.environment.put(name, more() ? next() : "");
        return "";
    }
}
