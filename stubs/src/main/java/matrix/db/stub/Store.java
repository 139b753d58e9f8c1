// Stand-in for the ENOVIA database client: the in-memory model of the stand-in database.
package matrix.db.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import matrix.db.ObjectEvent;

/**
 * The objects of the stand-in database, read from the data file: tenants, their objects and admin objects, and the
 * select values each object answers.
 */
final class Store
{
    static final String BO = "businessobject";
    static final String REL = "connection";
    static final String PATH = "path";
    static final String LINK = "link";
    private static final Map<String, String> TYPE_KINDS = Map.of(BO, "type", REL, "relationship", PATH, "pathtype");
    private static final Pattern TYPE_ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]\\.id");
    private static final Pattern IMMEDIATE_ATTRIBUTE = Pattern.compile("immediateattribute\\[(.+)\\]\\.id");

    private Store()
    {
    }

    /**
     * An object: a business object, connection, path, link or admin object, with its own select values and those
     * reached through the objects it is tied to.
     */
    static final class Obj
    {
        final String kind;
        final String id;
        final Map<String, List<String>> base = new LinkedHashMap<>();
        final Map<String, List<String>> all = new LinkedHashMap<>();
        String ref1;
        String ref2;

        Obj(String kind, String id)
        {
            this.kind = kind;
            this.id = id;
        }

        String first(String key)
        {
            List<String> v = this.all.containsKey(key) ? this.all.get(key) : this.base.get(key);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        String name()
        {
            return first("name");
        }

        /**
         * @return the key of an admin object: owner.name when it has an owner, else its name
         */
        String adminKey()
        {
            String owner = first("owner");
            return owner.isEmpty() ? name() : owner + "." + name();
        }
    }

    /**
     * An event monitor of a tenant.
     */
    static final class Monitor
    {
        String name;
        final Set<String> eventTypes = new LinkedHashSet<>();
        final Map<String, String> properties = new LinkedHashMap<>();
        final String originated;
        final List<ObjectEvent> events = new ArrayList<>();

        Monitor(String name, String originated)
        {
            this.name = name;
            this.originated = originated;
        }
    }

    /**
     * A tenant: its objects by id, its admin objects by kind and key, its system settings.
     */
    static final class Tenant
    {
        final String name;
        boolean active = true;
        final Map<String, Obj> bos = new LinkedHashMap<>();
        final Map<String, Obj> rels = new LinkedHashMap<>();
        final Map<String, Obj> paths = new LinkedHashMap<>();
        final Map<String, Obj> links = new LinkedHashMap<>();
        final Map<String, Obj> byAnyId = new LinkedHashMap<>();
        final Map<String, Map<String, Obj>> admin = new LinkedHashMap<>();
        final Map<String, String> system = new LinkedHashMap<>();

        Tenant(String name)
        {
            this.name = name;
        }

        Map<String, Obj> objects(String kind)
        {
            switch (kind)
            {
                case BO:
                    return this.bos;
                case REL:
                    return this.rels;
                case PATH:
                    return this.paths;
                case LINK:
                    return this.links;
                default:
                    return this.admin.computeIfAbsent(kind, k -> new LinkedHashMap<>());
            }
        }
    }

    /**
     * Reads one tenant from its JSON body.
     */
    static Tenant parseTenant(String name, JsonObject body)
    {
        Tenant tenant = new Tenant(name);
        if (body == null)
        {
            return tenant;
        }
        if (body.has("active"))
        {
            tenant.active = body.get("active").getAsBoolean();
        }
        readObjects(tenant, BO, body.getAsJsonArray("businessobjects"));
        readObjects(tenant, REL, body.getAsJsonArray("connections"));
        readObjects(tenant, PATH, body.getAsJsonArray("paths"));
        readObjects(tenant, LINK, body.getAsJsonArray("links"));
        if (body.has("vaults"))
        {
            for (JsonElement v : body.getAsJsonArray("vaults"))
            {
                JsonObject vault = v.isJsonObject() ? v.getAsJsonObject() : new JsonObject();
                if (!v.isJsonObject())
                {
                    vault.addProperty("name", v.getAsString());
                }
                if (!vault.has("status"))
                {
                    vault.addProperty("status", "Enabled");
                }
                Obj o = parseObj("vault", vault);
                tenant.objects("vault").put(o.adminKey(), o);
            }
        }
        if (body.has("admin"))
        {
            for (Map.Entry<String, JsonElement> kind : body.getAsJsonObject("admin").entrySet())
            {
                readObjects(tenant, kind.getKey(), kind.getValue().getAsJsonArray());
            }
        }
        if (body.has("system"))
        {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("system").entrySet())
            {
                tenant.system.put(e.getKey(), e.getValue().getAsString());
            }
        }
        derive(tenant);
        return tenant;
    }

    private static void readObjects(Tenant tenant, String kind, JsonArray array)
    {
        if (array == null)
        {
            return;
        }
        for (JsonElement e : array)
        {
            Obj o = parseObj(kind, e.getAsJsonObject());
            if (kind.equals(BO) || kind.equals(REL) || kind.equals(PATH) || kind.equals(LINK))
            {
                if (o.id.isEmpty())
                {
                    throw new IllegalArgumentException("A " + kind + " of tenant '" + tenant.name + "' has no id");
                }
                tenant.objects(kind).put(o.id, o);
                tenant.byAnyId.put(o.id, o);
                tenant.byAnyId.put(o.first("physicalid"), o);
            }
            else
            {
                tenant.objects(kind).put(o.adminKey(), o);
            }
        }
    }

    /**
     * Top-level values become selects of the same name, "attributes" become attribute[name], "selects" are taken
     * as they are (already expanded keys); "from"/"to" of a connection and "owner" of a path or link name the
     * objects they are tied to.
     */
    static Obj parseObj(String kind, JsonObject json)
    {
        String id = json.has("id") ? json.get("id").getAsString() : "";
        Obj o = new Obj(kind, id);
        for (Map.Entry<String, JsonElement> e : json.entrySet())
        {
            String key = e.getKey();
            if (key.equals("attributes") || key.equals("selects"))
            {
                String prefix = key.equals("attributes") ? "attribute[" : "";
                String suffix = key.equals("attributes") ? "]" : "";
                for (Map.Entry<String, JsonElement> s : e.getValue().getAsJsonObject().entrySet())
                {
                    o.base.put(prefix + s.getKey() + suffix, values(s.getValue()));
                }
            }
            else if (kind.equals(REL) && (key.equals("from") || key.equals("to")))
            {
                if (key.equals("from"))
                {
                    o.ref1 = e.getValue().getAsString();
                }
                else
                {
                    o.ref2 = e.getValue().getAsString();
                }
            }
            else if ((kind.equals(PATH) || kind.equals(LINK)) && key.equals("owner"))
            {
                o.ref1 = e.getValue().getAsString();
            }
            else
            {
                o.base.put(key, values(e.getValue()));
            }
        }
        if ((kind.equals(BO) || kind.equals(REL)) && !id.isEmpty())
        {
            o.base.putIfAbsent("physicalid", List.of(id));
            o.base.putIfAbsent("hasinvalidiov", List.of("FALSE"));
            o.base.putIfAbsent("hasinvaliddov", List.of("FALSE"));
        }
        return o;
    }

    private static List<String> values(JsonElement e)
    {
        List<String> list = new ArrayList<>();
        if (e.isJsonArray())
        {
            for (JsonElement item : e.getAsJsonArray())
            {
                list.add(item.getAsString());
            }
        }
        else if (!e.isJsonNull())
        {
            list.add(e.getAsString());
        }
        return list;
    }

    /**
     * Adds to every object the selects reached through the objects it is tied to: from.* and to.* of connections,
     * from[type].* and to[type].* of business objects, paths[type].path.* of path owners, owner.* of paths and
     * links, the object counts of vaults, and of business objects, connections and paths the attributes of their
     * type (the admin type's attribute[X].id keys): attribute[X].type (the admin attribute's "type"), attribute[X].size
     * (the object's number of values), type.attribute[name].name and .owner; and of admin objects the attributes they
     * define (their immediateattribute[X].id keys): immediateattribute[X].type, .owner and .valuetype (the admin
     * attribute's "type", "owner" and "valuetype", "singleval" when it has none).
     */
    static void derive(Tenant t)
    {
        for (Map<String, Obj> objects : List.of(t.bos, t.rels, t.paths, t.links))
        {
            for (Obj o : objects.values())
            {
                o.all.clear();
                o.all.putAll(o.base);
            }
        }
        for (Map<String, Obj> objects : t.admin.values())
        {
            for (Obj o : objects.values())
            {
                o.all.clear();
                o.all.putAll(o.base);
                for (String key : o.base.keySet())
                {
                    Matcher m = IMMEDIATE_ATTRIBUTE.matcher(key);
                    Obj a = m.matches() ? t.admin.getOrDefault("attribute", Map.of()).get(m.group(1)) : null;
                    if (a != null)
                    {
                        String x = "immediateattribute[" + m.group(1) + "]";
                        o.all.put(x + ".type", List.of(a.first("type")));
                        o.all.put(x + ".owner", List.of(a.first("owner")));
                        String valueType = a.first("valuetype");
                        o.all.put(x + ".valuetype", List.of(valueType.isEmpty() ? "singleval" : valueType));
                    }
                }
            }
        }
        for (Map<String, Obj> objects : List.of(t.bos, t.rels, t.paths))
        {
            for (Obj o : objects.values())
            {
                Obj type = t.admin.getOrDefault(TYPE_KINDS.get(o.kind), Map.of()).get(o.first("type"));
                for (String key : type == null ? Set.<String>of() : type.base.keySet())
                {
                    Matcher m = TYPE_ATTRIBUTE.matcher(key);
                    Obj a = m.matches() ? t.admin.getOrDefault("attribute", Map.of()).get(m.group(1)) : null;
                    if (a != null)
                    {
                        String x = "attribute[" + m.group(1) + "]";
                        o.all.put(x + ".type", List.of(a.first("type")));
                        o.all.put(x + ".size", List.of(String.valueOf(orEmpty(o.base.get(x)).size())));
                        o.all.put("type.attribute[" + a.name() + "].name", List.of(a.name()));
                        o.all.put("type.attribute[" + a.name() + "].owner", List.of(a.first("owner")));
                    }
                }
            }
        }
        for (Obj rel : t.rels.values())
        {
            Obj from = t.byAnyId.get(rel.ref1);
            Obj to = t.byAnyId.get(rel.ref2);
            String relType = rel.first("type");
            if (from != null)
            {
                addAll(rel.all, "from.", from.base);
                addAll(from.all, "from[" + relType + "].", rel.base);
                rel.all.putIfAbsent("vault", from.base.getOrDefault("vault", List.of()));
            }
            if (to != null)
            {
                addAll(rel.all, "to.", to.base);
                addAll(to.all, "to[" + relType + "].", rel.base);
            }
        }
        for (Map<String, Obj> objects : List.of(t.paths, t.links))
        {
            for (Obj o : objects.values())
            {
                Obj owner = t.byAnyId.get(o.ref1);
                if (owner != null)
                {
                    addAll(o.all, "owner.", owner.base);
                    if (o.kind.equals(PATH))
                    {
                        addAll(owner.all, "paths[" + o.first("type") + "].path.", o.base);
                    }
                }
            }
        }
        for (Obj vault : t.objects("vault").values())
        {
            String name = vault.name();
            vault.all.put("totalnumberofobjects", List.of(String.valueOf(countInVault(t.bos.values(), name))));
            vault.all.put("totalnumberofrels", List.of(String.valueOf(countInVault(t.rels.values(), name))));
        }
    }

    private static long countInVault(Collection<Obj> objects, String vault)
    {
        return objects.stream().filter(o -> o.first("vault").equals(vault)).count();
    }

    private static void addAll(Map<String, List<String>> target, String prefix, Map<String, List<String>> source)
    {
        for (Map.Entry<String, List<String>> e : source.entrySet())
        {
            target.computeIfAbsent(prefix + e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
        }
    }

    /**
     * Answers one select on an object: the exact key, or for a select with "[]" (any key inside the brackets) or
     * ending with ".*" (every sub-select) each matching key; a trailing ".value" may be left out of the stored key.
     *
     * @return the expanded keys with their values, empty if none
     */
    static Map<String, List<String>> select(Obj o, String select)
    {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (!select.contains("[]") && !select.endsWith(".*"))
        {
            List<String> v = o.all.get(select);
            if (v == null && select.endsWith(".value"))
            {
                v = o.all.get(select.substring(0, select.length() - ".value".length()));
            }
            if (v != null)
            {
                result.put(select, v);
            }
            return result;
        }
        String stem = select.endsWith(".value") ? select.substring(0, select.length() - 6) : select;
        StringBuilder regex = new StringBuilder();
        boolean wildcardTail = stem.endsWith(".*");
        String body = wildcardTail ? stem.substring(0, stem.length() - 2) : stem;
        String[] parts = body.split("\\[\\]", -1);
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                regex.append("\\[[^\\]]*\\]");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        regex.append(wildcardTail ? "\\..+" : "(\\.value)?");
        Pattern pattern = Pattern.compile(regex.toString());
        for (Map.Entry<String, List<String>> e : o.all.entrySet())
        {
            if (pattern.matcher(e.getKey()).matches())
            {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * @return the values of a select (all matching keys together)
     */
    static List<String> values(Obj o, String select)
    {
        List<String> list = new ArrayList<>();
        for (List<String> v : select(o, select).values())
        {
            list.addAll(v);
        }
        return list;
    }

    /**
     * MQL name patterns: a comma list of names with "*" and "?" wildcards.
     */
    static boolean matches(String patterns, String value)
    {
        if (patterns == null || patterns.isEmpty())
        {
            return true;
        }
        for (String p : patterns.split(","))
        {
            if (glob(p.trim(), value, false))
            {
                return true;
            }
        }
        return false;
    }

    static boolean glob(String pattern, String value, boolean ignoreCase)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
        {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        int flags = ignoreCase ? Pattern.CASE_INSENSITIVE : 0;
        return Pattern.compile(regex.toString(), flags | Pattern.DOTALL).matcher(value).matches();
    }

    static List<String> orEmpty(List<String> list)
    {
        return list == null ? Collections.emptyList() : list;
    }
}
