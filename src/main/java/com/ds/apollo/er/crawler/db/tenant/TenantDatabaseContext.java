package com.ds.apollo.er.crawler.db.tenant;

import com.dassault_systemes.enovia.db.MQLResultStream;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.db.MQLCommandResultStreamLineProcessor;
import com.ds.apollo.er.crawler.util.Strings;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MQLExecParams;
import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IMPORTANT NOT SAFE. INSTANCES OF THIS CLASS ARE NOT THREAD SAFE.
 */
@NotThreadSafe
public class TenantDatabaseContext implements Closeable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantDatabaseContext.class);
    private static final String MX_MIB_SCOPE_ALL_CDATA_VARIABLE = "MX_MIB_SCOPE_ALL";

    private static final int MIN_DURATION_BETWEEN_SUCCESSFUL_VALIDATION_IN_SECONDS = 10;
    private static final long MQL_CMD_INFO_LOG_THRESHOLD_IN_NS = Duration.of(5, ChronoUnit.SECONDS).toNanos();

    private final Context databaseContext;
    private final String tenant;
    private final SimpleDateFormat databaseDateFormat;
    private final boolean useUserAgentAuth;
    private Instant lastContextValidation = null;

    /**
     * @param databaseContext
     * @param tenant if {@code null} or empty {@link ERCrawlerConstants#GLOBAL_TENANT} will be used as tenant name
     * @param useUserAgentAuth See {@linkplain UserAgentAuthHelper}
     * @param password see {@link AuthHelper#isFilePwd}
     */
    TenantDatabaseContext(Context databaseContext,
                          String tenant,
                          boolean useUserAgentAuth,
                          String password)
    {
        this.databaseContext = Objects.requireNonNull(databaseContext, "databaseContext");

        if (tenant == null || tenant.isEmpty())
        {
            tenant = ERCrawlerConstants.GLOBAL_TENANT;
        }
        this.tenant = tenant;
        this.useUserAgentAuth = useUserAgentAuth;

        if (this.useUserAgentAuth)
        {
            UserAgentAuthHelper.pushPrivileges(this.databaseContext);
        }

        resetGlobalContextToTenantContext(this.databaseContext,
                                          this.tenant,
                                          Optional.ofNullable(password));

        enableMIBCommandsOnContext(this.databaseContext);

        try
        {
            this.databaseDateFormat = DateFormatUtil.initDateFormat(this.databaseContext);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException
    {
        if (this.useUserAgentAuth)
        {
            UserAgentAuthHelper.popPrivileges(this.databaseContext);
        }

        this.databaseContext.close();
    }

    public boolean usesUserAgentAuth()
    {
        return this.useUserAgentAuth;
    }

    public boolean getBooleanEnvironmentVariable(String name)
    {
        return Boolean.parseBoolean(Environment.getEnv(this.databaseContext, name));
    }

    public String getStringEnvironmentVariable(String name) throws MatrixException
    {
        return (Environment.getValue(this.databaseContext, name));
    }

    /**
     * IMPORTANT should be used only internal to this class or very 'near' families of this class. Don't export
     * <code>Context</code> instance to somewhere else!
     *
     * @return the instance of <code>Context</code> that is wrapped by this context.
     */
    public Context getDatabaseContext()
    {
        return this.databaseContext;
    }

    /**
     * @return the date format of the database, initialized from the wrapped context
     */
    public SimpleDateFormat getDatabaseDateFormat()
    {
        return this.databaseDateFormat;
    }

    public SimpleDateFormat getGenericDatabaseDateFormat()
    {
        return (SimpleDateFormat) DateFormatUtil.getGenericDateFormat();
    }

    public boolean checkContextIsValid()
    {
        //@formatter:off
        if (this.lastContextValidation != null &&
            Duration.between(this.lastContextValidation, Instant.now()).getSeconds() <=
                MIN_DURATION_BETWEEN_SUCCESSFUL_VALIDATION_IN_SECONDS)
        //@formatter:on
        {
            return true;
        }

        this.lastContextValidation = Instant.now();
        return true;
    }

    public String getEnoviaServerName()
    {
        return this.databaseContext.getCustomData("__ER_CRAWLER_ENOVIA_SERVER_NAME__");
    }

    public String getTenant()
    {
        return this.tenant;
    }

    public String runMQLCommand(String mqlCmd, String... params) throws MatrixException
    {
        return runMQLCommand(mqlCmd, Arrays.asList(params), false);
    }

    public String runMQLCommandWithoutHistory(String mqlCmd, String... params) throws MatrixException
    {
        return runMQLCommand(mqlCmd, Arrays.asList(params), true);
    }

    public String runMQLCommand(String mqlCmd, List<String> mqlCmdParams, boolean historyOff) throws MatrixException
    {
        long startTime = System.nanoTime();

        try
        {
            MQLExecParams params = MQLExecParams.getParams();
            params.setCmd(mqlCmd);
            params.setArgs(mqlCmdParams.toArray(new String[0]));
            params.setHistoryOff(historyOff);
            String result = params.exec(this.databaseContext);
            return result.trim();
        }
        finally
        {
            logMQLCommand(startTime, mqlCmd, mqlCmdParams);
        }
    }

    public void runMQLCommandStream(String mqlCmd,
                                    List<String> mqlCmdParams,
                                    MQLCommandResultStreamLineProcessor mqlResultLineProcessor)
    throws MatrixException, IOException
    {
        /** @formatter:off */
        Strings.requireNotNullOrEmpty(mqlCmd, "mqlCmd");
        Objects.requireNonNull(mqlResultLineProcessor);
        /** @formatter:on */

        long startTime = System.nanoTime();

        try
        {
            Reader input;
            if (mqlCmdParams != null && mqlCmdParams.size() > 0)
            {
                List<String> inputList = new ArrayList<>();

                for (String mqlCmdParam : mqlCmdParams)
                {
                    inputList.add(mqlCmdParam);
                }

                input = MQLCommand.runCommandStream(this.databaseContext, mqlCmd, inputList);
            }
            else
            {
                input = MQLCommand.runCommandStream(this.databaseContext, mqlCmd);
            }

            Thread currentThread = Thread.currentThread();
            String mqlCmdResultLine;
            try (BufferedReader mqlCmdResultBufferedReader = new BufferedReader(input))
            {
                while ((mqlCmdResultLine = mqlCmdResultBufferedReader.readLine()) != null && !currentThread.isInterrupted())
                {
                    mqlResultLineProcessor.processLine(mqlCmdResultLine);
                }
            }
        }
        finally
        {
            logMQLCommand(startTime, mqlCmd, mqlCmdParams);
        }
    }

    public List<Map<String, String>> execMQLCommand(String mqlCmd,
                                                                       List<String> mqlCmdParams,
                                                                       Collection<String> mqlCmdSelects) throws MatrixException
    {
        /** @formatter:off */
        Strings.requireNotNullOrEmpty(mqlCmd, "mqlCmd");
        Objects.requireNonNull(mqlCmdParams, "mqlCmdParameters");
        Objects.requireNonNull(mqlCmdSelects, "selects");
        /** @formatter:on */

        MQLExecWithBindParams mqlExecParams = MQLExecWithBindParams.getParams();
        mqlExecParams.setCmd(mqlCmd);
        mqlExecParams.setArgs(mqlCmdParams.toArray(new String[0]));
        mqlExecParams.setSelects(mqlCmdSelects.toArray(new String[0]));
        mqlExecParams.setHistoryOff(true);

        long startTime = System.nanoTime();
        try
        {
            return execMQLCommand(mqlExecParams);
        }
        finally
        {
            logMQLCommand(startTime, mqlCmd, mqlCmdParams);
        }
    }

    public void setEnvironmentVariable(String name, String value) throws MatrixException
    {
        runMQLCommand("set system inivar set $1 $2", name, value);
    }

    private List<Map<String, String>> execMQLCommand(MQLExecWithBindParams mqlExecParams) throws MatrixException
    {
        boolean historyOff = mqlExecParams.isHistoryOff();
        boolean triggerOff = mqlExecParams.isTriggerOff();
        String jsonCmdText = String.format("%s select %s json", mqlExecParams.getCmd(), mqlExecParams.getSelectSpec());

        String jsonResult;
        if (!this.databaseContext.isLocal())
        {
            MQLExecParams mqlExecParams2 = MQLExecParams.getParams();
            mqlExecParams2.setCmd(jsonCmdText);
            mqlExecParams2.setHistoryOff(historyOff);
            mqlExecParams2.setTriggerOff(triggerOff);
            mqlExecParams2.setArgs(mqlExecParams.getArgs());
            mqlExecParams2.useStreaming(false);

            jsonResult = mqlExecParams2.exec(this.databaseContext);
        }
        else
        {
            StringWriter jsonResultStringWriter = new StringWriter();
            PrintWriter jsonResultPrintWriter = new PrintWriter(jsonResultStringWriter);
            // @formatter:off
            MQLResultStream.runCommand(this.databaseContext,
                                       (ctx, arr) -> {
                                           jsonResultPrintWriter.print(new String(arr, Charset.defaultCharset()));
                                           return true;
                                       },
                                       historyOff,
                                       triggerOff,
                                       jsonCmdText,
                                       mqlExecParams.getArgs());
            // @formatter:on
            jsonResult = jsonResultStringWriter.toString();
        }

        if (jsonResult.isEmpty())
        {
            return Collections.emptyList();
        }

        List<Map<String, String>> mqlSelectedObjectsData = new ArrayList<>();
        try (JsonReader reader = Json.createReader(new StringReader(jsonResult)))
        {
            JsonStructure jsonst = reader.read();

            if (jsonst.getValueType() == JsonValue.ValueType.ARRAY)
            {
                JsonArray mqlSelectedObjectsJsonArray = (JsonArray) jsonst;
                for (JsonValue mqlSelectedObjectJsonValue : mqlSelectedObjectsJsonArray)
                {
                    mqlSelectedObjectsData.add(bindData(((JsonObject) mqlSelectedObjectJsonValue).getJsonObject("selectdata")));
                }
            }
            else
            {
                mqlSelectedObjectsData.add(bindData(((JsonObject) jsonst).getJsonObject("selectdata")));
            }
        }

        return Collections.unmodifiableList(mqlSelectedObjectsData);
    }

    private static final Map<String, String> bindData(JsonObject selectData)
    {
        Map<String, String> tmp = new HashMap<>();

        for (String selectName : selectData.keySet())
        {
            JsonValue jsonSelectValue = selectData.get(selectName);

            String value;
            if (jsonSelectValue.getValueType() == JsonValue.ValueType.ARRAY)
            {
                JsonArray jsonArray = (JsonArray) jsonSelectValue;
                StringList valueTmp = StringList.create();

                for (JsonValue jsonArrayItemValue : jsonArray)
                {
                    valueTmp.add(transformJsonValueToString(jsonArrayItemValue));
                }

                value = valueTmp.join("\u0007");
            }
            else
            {
                value = transformJsonValueToString(jsonSelectValue);
            }

            tmp.put(selectName, value);
        }

        return tmp;
    }

    private static final String transformJsonValueToString(JsonValue jsonItemValue)
    {
        String value;
        switch (jsonItemValue.getValueType())
        {
            case STRING:
                value = ((JsonString) jsonItemValue).getString();
                break;

            default:
                value = jsonItemValue.toString();
                break;
        }

        if (value.startsWith("\""))
        {
            value = value.substring(1);
        }

        if (value.endsWith("\""))
        {
            value = value.substring(0, value.length() - 1);
        }

        return value;
    }

    /**
     * @return the command with its <code>$n</code> placeholders replaced by the matching arguments, for logging.
     */
    private static String buildFullQualifiedMQLCommand(String cmd, List<String> args)
    {
        String out = cmd;

        if (args != null && args.size() > 0)
        {
            for (int i = 0; i < args.size(); i++)
            {
                boolean isLastItem = i + 1 == args.size();
                String tailEndOfString = isLastItem ? "" : " ";
                String tailEndOfQuotedString = isLastItem ? "" : "'";
                String tailEndOfDoubleQuotedString = isLastItem ? "" : "\"";

                out = out.replace(" $" + (i + 1) + tailEndOfString, " " + args.get(i) + tailEndOfString);
                out = out.replace("'$" + (i + 1) + tailEndOfQuotedString, "'" + args.get(i) + tailEndOfQuotedString);
                out = out.replace("\"$" + (i + 1) + tailEndOfDoubleQuotedString, "\"" + args.get(i) + tailEndOfDoubleQuotedString);
            }
        }

        return out;
    }

    private void logMQLCommand(long startTimeInNs, String mqlCmdText, List<String> mqlCmdTextArgs)
    {
        long durationInNS = System.nanoTime() - startTimeInNs;
        String mqlCommand = buildFullQualifiedMQLCommand(mqlCmdText, mqlCmdTextArgs);

        if (durationInNS >= MQL_CMD_INFO_LOG_THRESHOLD_IN_NS)
        {
            LOGGER.info("Run MQL command '{}' in '{}'", mqlCommand, Strings.nanosecondsToString(durationInNS));
        }
        else
        {
            LOGGER.trace("Run MQL command '{}' in '{}'", mqlCommand, Strings.nanosecondsToString(durationInNS));
        }
    }

    /**
     * @param databaseContext
     * @throws RuntimeException
     */
    private static void enableMIBCommandsOnContext(Context databaseContext)
    {
        try
        {
            databaseContext.setCustomData(MX_MIB_SCOPE_ALL_CDATA_VARIABLE, "true");
        }
        catch (MatrixException e)
        {
            throw new RuntimeException("An error happened while setting '"
                                       + MX_MIB_SCOPE_ALL_CDATA_VARIABLE
                                       + "' to 'true' on context: '"
                                       + e.getMessage()
                                       + "'",
                                       e);
        }
    }

    private static void resetGlobalContextToTenantContext(Context databaseContext,
                                                          String tenant,
                                                          Optional<String> passwordOpt)
    {
        if (ERCrawlerConstants.GLOBAL_TENANT.equals(tenant))
        {
            return;
        }

        try
        {
            String contextRole;
            String tenantUsername = databaseContext.getUser() + "@@" + tenant;
            String tenantPassword = passwordOpt.orElse(databaseContext.getPassword());
            contextRole = (databaseContext.getVault() != null) ? databaseContext.getVault().getName() : null;

            databaseContext.resetContext(tenantUsername, tenantPassword, contextRole);
        }
        catch (MatrixException e)
        {
            throw new RuntimeException("An error happened while reseting context to tenant '"
                                       + databaseContext.getTenant()
                                       + "': "
                                       + e.getMessage(),
                                       e);
        }
    }
}
