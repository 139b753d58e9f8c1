// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import com.matrixone.jdl.Cookie;
import com.matrixone.jdl.bosSelectDataLoader;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * A session on the stand-in database: a user, a tenant (the text after "@@" in the user name, none for the global
 * tenant), a role and custom data.
 */
public class Context
{
    private final String url;
    private String user;
    private String tenant = "";
    private String password;
    private String role;
    private String sessionId;
    private boolean connected;
    private final Map<String, String> customData = new HashMap<>();
    private final Session session = new Session();

    public Context(String url) throws MatrixException
    {
        this.url = url == null ? "" : url;
        this.sessionId = "stub-" + System.identityHashCode(this);
    }

    private Context(Context parent)
    {
        this.url = parent.url;
        this.user = parent.user;
        this.tenant = parent.tenant;
        this.password = parent.password;
        this.role = parent.role;
        this.sessionId = parent.sessionId;
        this.connected = parent.connected;
        this.customData.putAll(parent.customData);
    }

    public void setUser(String user)
    {
        int idx = user == null ? -1 : user.lastIndexOf("@@");
        this.user = idx < 0 ? user : user.substring(0, idx);
        this.tenant = idx < 0 ? "" : user.substring(idx + 2);
    }

    public String getUser()
    {
        return this.user;
    }

    /**
     * @return the tenant of this context, empty for the global tenant
     */
    public String getTenant()
    {
        return this.tenant;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return this.password;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public void resetRole(String role) throws MatrixException
    {
        this.role = role;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public Session getSession()
    {
        return this.session;
    }

    public Interface getInterface()
    {
        return new Interface();
    }

    /**
     * @return the vault of the context: the stand-in has none
     */
    public Vault getVault()
    {
        return null;
    }

    public void connect() throws MatrixException
    {
        StubDatabase.get().login(this.user, this.password, this.tenant);
        this.connected = true;
    }

    public void resetContext(String user, String password, String vault) throws MatrixException
    {
        String previousUser = this.user;
        String previousTenant = this.tenant;
        setUser(user);
        try
        {
            StubDatabase.get().login(this.user, password, this.tenant);
        }
        catch (MatrixException e)
        {
            this.user = previousUser;
            this.tenant = previousTenant;
            throw e;
        }
        this.password = password;
        this.connected = true;
    }

    public void setCustomData(String name, String value) throws MatrixException
    {
        this.customData.put(name, value);
    }

    public String getCustomData(String name)
    {
        return this.customData.get(name);
    }

    /**
     * @return true when the context runs in process (created with an empty URL)
     */
    public boolean isLocal()
    {
        return this.url.isEmpty();
    }

    public Context getFrameContext(String name) throws MatrixException
    {
        if (!this.connected)
        {
            throw new MatrixException("Context is not connected");
        }
        return new Context(this);
    }

    public void start(boolean update) throws MatrixException
    {
        // one lock around the store stands for the transaction
    }

    public void commitWithCheck() throws MatrixException
    {
        // changes are applied as they are made
    }

    public void close()
    {
        this.connected = false;
    }

    /**
     * The session of a context.
     */
    public class Session
    {
        public String getSessionId()
        {
            return Context.this.sessionId;
        }

        public void setUserName(String userName)
        {
            Context.this.user = userName;
        }

        public void setPassword(String password)
        {
            Context.this.password = password;
        }

        public void setRole(String role)
        {
            Context.this.role = role;
        }

        public void setCookies(Cookie[] cookies)
        {
            // no HTTP session with the stand-in
        }

        public void setCookieManagement(boolean on)
        {
            // no HTTP session with the stand-in
        }

        public void freeIterator(bosSelectDataLoader loader)
        {
            // nothing held
        }
    }

    /**
     * Allocates data loaders.
     */
    public class Interface
    {
        public bosSelectDataLoader allocSelectDataLoader(Session session)
        {
            return new bosSelectDataLoader(Context.this);
        }

        public void freeSelectDataLoader(Session session, bosSelectDataLoader loader)
        {
            // nothing held
        }
    }

    /**
     * A vault.
     */
    public static class Vault
    {
        private final String name;

        public Vault(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return this.name;
        }
    }
}
