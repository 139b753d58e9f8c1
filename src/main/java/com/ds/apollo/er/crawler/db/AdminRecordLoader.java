package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.DateTimeHelper;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminRecordLoader {
  public final static class Builder {
    private final Set<String> selectStmts = new HashSet<>();
    private DateTimeFormatter outputDateTimeFormatter = null;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private boolean queryTenantOnly = false;

    public Builder withSelectStmt(final String selectStmt) {
      this.selectStmts.add(Strings.requireNotNullOrEmpty(selectStmt, "selectStmt"));
      return this;
    }

    public Builder withSelectStmts(final Collection<String> selectStmts) {
      this.selectStmts.addAll(selectStmts);
      return this;
    }

    public Builder withSelectStmts(final String... selectStmts) {
      if (selectStmts != null) {
        for (String selectStmt : selectStmts) {
          this.selectStmts.add(selectStmt);
        }
      }
      return this;
    }

    public Builder withQueryTenantOnly(final boolean queryTenantOnly) {
      this.queryTenantOnly = queryTenantOnly;
      return this;
    }

    public Builder withOutputDateTimeFormatter(final DateTimeFormatter outputDateTimeFormatter) {
      this.outputDateTimeFormatter = outputDateTimeFormatter;
      return this;
    }

    public Builder withPageSize(int pageSize) {
      if (pageSize < 1) {
        throw new IllegalArgumentException("pageSize MUST BE greater than 0");
      }
      this.pageSize = pageSize;
      return this;
    }

    public AdminRecordLoader build(RecordKind adminRecordKind) {
      return new AdminRecordLoader(adminRecordKind, reduceSelectStmts(selectStmts), outputDateTimeFormatter, pageSize,
          queryTenantOnly);
    }

    private static final Set<String> reduceSelectStmts(Collection<String> selectStmtsToReduce) {
      Set<String> wildcardSelectStmts = new HashSet<>();
      for (String selectStmt : selectStmtsToReduce) {
        // If the select statement ends with ".*" (i.e.: it is a wildcard), store it as such
        if (selectStmt.endsWith(".*")) {
          wildcardSelectStmts.add(selectStmt);
        }
      }

      Set<String> reducedSelectStmts = new HashSet<>();
      // If there are no wildcard select statements save all of them as they are and return
      if (wildcardSelectStmts.isEmpty()) {
        // Since there are no wildcard select statements, save all of the original select statements and return
        reducedSelectStmts.addAll(selectStmtsToReduce);
        return optimizeSelectStmts(reducedSelectStmts);
      } else {
        // There are wildcard select statements, so save the wildcard select statements & non-wildcard select
        // statements that are not a subset of a wildcard select statement
        for (String selectStmt : selectStmtsToReduce) {
          // If the select statement is a wildcard, skip it since we've already processed it
          if (wildcardSelectStmts.contains(selectStmt)) {
            continue;
          }
          // Select statements should be in the form of: 'obj.attr.key' or 'obj.attr.key.subkey'
          int lastDotIdx = selectStmt.lastIndexOf('.');
          if (lastDotIdx > 0) {
            // Create a wildcard select statement from the non-wildcard select statement
            String nonWildcardSelectStmt = selectStmt.substring(0, lastDotIdx) + ".*";
            // If the newly created wildcard select statement is a subset of an existing wildcard, skip the select
            // statement since it can be represented via the wildcard
            if (wildcardSelectStmts.contains(nonWildcardSelectStmt)) {
              continue;
            }
            reducedSelectStmts.add(selectStmt);
          } else {
            reducedSelectStmts.add(selectStmt);
          }
        }

        // Add the wildcard select statements to the reduced select statements set
        reducedSelectStmts.addAll(wildcardSelectStmts);
      }

      // Return the reduced select statements
      return optimizeSelectStmts(reducedSelectStmts);
    }

    private static final Set<String> optimizeSelectStmts(Set<String> selectStmts) {
      if (selectStmts.size() == 1 && selectStmts.contains("name")) {
        selectStmts.clear();
      }
      return selectStmts;
    }
  }


  private final static Logger LOGGER = LoggerFactory.getLogger(AdminRecordLoader.class);
  private final static Splitter CSELECTDELIM_SPLITTER = Splitter.on("\u0007");
  private final static int DEFAULT_PAGE_SIZE = 32;
  private final static Set<String> DATE_TIME_SELECTABLES;
  static {
    Set<String> dateTimeSelectables = new HashSet<>();
    dateTimeSelectables.add("modified");
    dateTimeSelectables.add("originated");
    DATE_TIME_SELECTABLES = Collections.unmodifiableSet(dateTimeSelectables);
  }

  private final RecordKind adminRecordKind;
  private final Set<String> selectStmts;
  private final Optional<DateTimeFormatter> optOutputDateTimeFormatter;
  private final int pageSize;
  private final boolean queryTenantOnly;

  private AdminRecordLoader(RecordKind adminRecordKind, Set<String> selectStmts, DateTimeFormatter outputDateTimeFormatter, int pageSize, boolean queryTenantOnly) {
    Objects.requireNonNull(adminRecordKind, "adminRecordKind");
    if (adminRecordKind.isAdmin() == false) {
      throw new IllegalArgumentException("'" + adminRecordKind + "' is not an admin " + RecordKind.class.getSimpleName());
    }
    if (adminRecordKind.isDependent() == true) {
      throw new IllegalArgumentException("'" + adminRecordKind + "' is a dependent " + RecordKind.class.getSimpleName());
    }

    this.adminRecordKind = adminRecordKind;
    this.selectStmts = Objects.requireNonNull(selectStmts, "selectStmts");
    this.optOutputDateTimeFormatter = Optional.ofNullable(outputDateTimeFormatter);
    this.pageSize = Math.max(1, pageSize);
    this.queryTenantOnly = queryTenantOnly;
  }

  public List<Record> load(TenantDatabaseContext tenantDbContext, Set<String> adminRecordNames) throws MatrixException, IOException {
    Objects.requireNonNull(adminRecordNames, "adminRecordNames");

    List<Record> records = new ArrayList<>(adminRecordNames.size());
    load(tenantDbContext, adminRecordNames, Optional.empty(), results -> {
      for (Record result : results) {
        records.add(result);
      }
    });
    return records;
  }

  public List<Record> load(TenantDatabaseContext tenantDbContext, String adminRecordPattern, String wherePattern) throws MatrixException, IOException {
    List<Record> records = new ArrayList<>();
    load(tenantDbContext, adminRecordPattern, wherePattern, Optional.empty(), results -> {
      for (Record result : results) {
        records.add(result);
      }
    });
    return records;
  }

  public int load(TenantDatabaseContext tenantDbContext, Set<String> adminRecordNames, Optional<String> optTransactionId,
      Consumer<List<Record>> resultsPageConsumer) throws MatrixException, IOException {
    Objects.requireNonNull(adminRecordNames, "adminRecordNames");

    int numRecordsProcessed = 0;
    for (Collection<String> adminRecordNamesPage : Iterables.partition(adminRecordNames, pageSize)) {
      String commaDelimitedAdminRecordNames = adminRecordNamesPage.stream().collect(Collectors.joining(","));
      if (adminRecordKind.hasOwner()) {
        numRecordsProcessed += load(tenantDbContext, commaDelimitedAdminRecordNames, optTransactionId, resultsPageConsumer,
            new RecordIdentifierPredicate(adminRecordNamesPage));
      } else {
        numRecordsProcessed += load(tenantDbContext, commaDelimitedAdminRecordNames, optTransactionId, resultsPageConsumer);
      }
    }
    return numRecordsProcessed;
  }

  public int load(TenantDatabaseContext tenantDbContext, String adminRecordPattern,
      Consumer<List<Record>> resultsPageConsumer) throws MatrixException, IOException {
    return load(tenantDbContext, adminRecordPattern, null, Optional.empty(), resultsPageConsumer);
  }

  public int load(TenantDatabaseContext tenantDbContext, String adminRecordPattern, Optional<String> optTransactionId,
      Consumer<List<Record>> resultsPageConsumer)
      throws MatrixException, IOException {
    return load(tenantDbContext, adminRecordPattern, null, optTransactionId, resultsPageConsumer);
  }

  public int load(TenantDatabaseContext tenantDbContext, String adminRecordPattern, String wherePattern,
      Consumer<List<Record>> resultsPageConsumer) throws MatrixException, IOException {
    return load(tenantDbContext, adminRecordPattern, wherePattern, Optional.empty(), resultsPageConsumer, null);
  }

  public int load(TenantDatabaseContext tenantDbContext, String adminRecordPattern, String wherePattern, Optional<String> optTransactionId,
      Consumer<List<Record>> resultsPageConsumer) throws MatrixException, IOException {

    return load(tenantDbContext, adminRecordPattern, wherePattern, optTransactionId, resultsPageConsumer, null);
  }

  private final int load(TenantDatabaseContext tenantDbContext, String adminRecordPattern, Optional<String> optTransactionId,
      Consumer<List<Record>> resultsPageConsumer, Predicate<Record> filter) throws MatrixException, IOException {
    return load(tenantDbContext, adminRecordPattern, null, optTransactionId, resultsPageConsumer, filter);
  }

  private final int load(TenantDatabaseContext tenantDbContext, String adminRecordPattern, String wherePattern,
      Optional<String> optTransactionId, Consumer<List<Record>> resultsPageConsumer, Predicate<Record> filter)
      throws MatrixException, IOException {
    Objects.requireNonNull(tenantDbContext, "tenantDbContext");
    Strings.requireNotNullOrEmpty(adminRecordPattern, "query");

    final Optional<String> wherePatternOpt = Optional.ofNullable(wherePattern);
    final Optional<Predicate<Record>> optFilter = Optional.ofNullable(filter);

    final DateTimeFormatter serverDateTimeFormatter;
    if (optOutputDateTimeFormatter.isPresent()) {
      serverDateTimeFormatter = DateTimeFormatter.ofPattern(tenantDbContext.getDatabaseDateFormat().toPattern());
    } else {
      serverDateTimeFormatter = null;
    }

    final List<Record> records = new ArrayList<>();
    final int[] numRecordsProcessed = new int[] { 0 };

    final ParameterizedCommand parameterizedCmd =
        createAdminRecordCmd(adminRecordKind, adminRecordPattern, wherePatternOpt, queryTenantOnly, selectStmts);
    if (selectStmts.isEmpty()) { // Only the name is returned, one per line
      Record.Builder recordBuilder = new Record.Builder();
      tenantDbContext.runMQLCommandStream(parameterizedCmd.getCmd(), parameterizedCmd.getParameters(), line -> {
        recordBuilder.withKeyValue("name", line);
        addRecordToResultPage(records, recordBuilder.build(adminRecordKind, optTransactionId), optFilter);
        recordBuilder.recycle();
        LOGGER.trace("Loaded -> '{}'", line);
      });
    } else {
      final Record.Builder[] recordBuilders = new Record.Builder[] { null };
      final StringBuilder[] loggerBuilders = LOGGER.isTraceEnabled() ? new StringBuilder[] { new StringBuilder() } : new StringBuilder[] { null };
      Map<String, StringBuilder> recordKeyValues = new HashMap<>();

      String mqlAdminRecordWithNamePrefix = getMQLAdminRecordWithNameOutputPrefix(adminRecordKind) + " ";
      tenantDbContext.runMQLCommandStream(parameterizedCmd.getCmd(), parameterizedCmd.getParameters(), line -> {
        if (line.startsWith(mqlAdminRecordWithNamePrefix)) {
          // Occurs at the beginning of this result as well to signal the start of the 'next' result
          if (recordBuilders[0] != null) {
            Record.Builder recordBuilder = recordBuilders[0];
            setAdminRecordBuilderKeyValues(recordBuilder, adminRecordKind, recordKeyValues);
            Record record = recordBuilder.build(adminRecordKind, optTransactionId);
            addRecordToResultPage(records, record, optFilter);
            recordKeyValues.clear();
            recordBuilder.recycle();

            if (loggerBuilders[0] != null) {
              LOGGER.trace("Loaded -> {{}{}}", System.lineSeparator(), loggerBuilders[0].toString());
              loggerBuilders[0].setLength(0);
            }
          } else {
            if (serverDateTimeFormatter != null) {
              recordBuilders[0] = new Record.Builder(serverDateTimeFormatter, optOutputDateTimeFormatter.get());
            } else {
              recordBuilders[0] = new Record.Builder();
            }
          }
        } else {
          final int idx = line.indexOf("=");
          if (idx > 0) {
            final String key = line.substring(0, idx).trim();
            final String val = line.length() > idx + 1 ? line.substring(idx +1).trim() : "";

            if (serverDateTimeFormatter != null && DATE_TIME_SELECTABLES.contains(key) && !val.isEmpty()) {
              final String normalizedDateTimeValue = DateTimeHelper.formatLocalDateTimeValueToUTC(val, serverDateTimeFormatter,
                  optOutputDateTimeFormatter.get());
              recordKeyValues.compute(key, (_key, value) -> {
                return value == null ? new StringBuilder(normalizedDateTimeValue)
                    : value.append("\u0007").append(normalizedDateTimeValue);
              });
            } else {
              recordKeyValues.compute(key, (_key, value) -> {
                return value == null ? new StringBuilder(val) : value.append("\u0007").append(val);
              });
            }
          }
        }

        if (records.size() >= pageSize) {
          resultsPageConsumer.accept(records);
          numRecordsProcessed[0] += records.size();
          records.clear();
        }

        if (loggerBuilders[0] != null) {
          loggerBuilders[0].append(line).append(System.lineSeparator());
        }
      });

      if (recordBuilders[0] != null) {
        Record.Builder recordBuilder = recordBuilders[0];
        setAdminRecordBuilderKeyValues(recordBuilder, adminRecordKind, recordKeyValues);
        Record record = recordBuilder.build(adminRecordKind, optTransactionId);
        addRecordToResultPage(records, record, optFilter);

        if (loggerBuilders[0] != null) {
          LOGGER.trace("Loaded -> {{}{}}", System.lineSeparator(), loggerBuilders[0].toString());
          loggerBuilders[0].setLength(0);
        }
      }
    }

    if (records.size() > 0) {
      resultsPageConsumer.accept(records);
      numRecordsProcessed[0] += records.size();
    }

    return numRecordsProcessed[0];
  }

  private final static void addRecordToResultPage(List<Record> resultsPage, Record record, Optional<Predicate<Record>> optFilter) {
    if (optFilter.isPresent()) {
      if (optFilter.get().test(record)) {
        resultsPage.add(record);
      }
    } else {
      resultsPage.add(record);
    }
  }

  /**
   * Sets the collected key values on {@code recordBuilder}, after dropping the key values that are
   * invalid for the record kind {@code recordKind}
   * @param recordBuilder
   * @param recordKind
   * @param keyValues
   */
  private static final void setAdminRecordBuilderKeyValues(Record.Builder recordBuilder, RecordKind recordKind,
      Map<String, StringBuilder> keyValues) {
    Map<String, String> un_fucked_keyValues = new HashMap<>(keyValues.size());
    keyValues.entrySet().forEach(entry -> {
      if (entry.getValue() != null) {
        un_fucked_keyValues.put(entry.getKey(), entry.getValue().toString());
      }
    });
    filterInvalidAttrKeyValues(recordKind, un_fucked_keyValues);
    recordBuilder.withKeyValues(un_fucked_keyValues.entrySet());
  }

  /**
   * For path types, removes the {@code family[value].id} keys of the bogus select statement families whose
   * {@code value} is not one of the values of the family itself, and keeps only the first value of the
   * remaining ones.
   * @param recordKind
   * @param keyValues
   */
  private static final void filterInvalidAttrKeyValues(RecordKind recordKind, Map<String, String> keyValues) {
    final Set<String> invalidSelectStmtFamilies;

    if (recordKind == RecordKind.PATH_TYPE) {
      invalidSelectStmtFamilies = ERCrawlerConstants.Crawler.BOGUS_PATHTYPE_SELECT_STMTS;
    } else {
      invalidSelectStmtFamilies = Collections.emptySet();
    }

    if (invalidSelectStmtFamilies.size() > 0) {
      Set<String> bogusSelectStmtKeys = new HashSet<>();

      for (String invalidSelectStmtFamily : invalidSelectStmtFamilies) {
        String val = keyValues.get(invalidSelectStmtFamily);
        if (val != null && val.length() > 0) {
          for (String v : CSELECTDELIM_SPLITTER.split(val)) {
            bogusSelectStmtKeys.add(invalidSelectStmtFamily + "[" + v + "].id");
          }
        }
      }

      if (bogusSelectStmtKeys.size() > 0) {
        Iterator<Map.Entry<String, String>> keyValueIter = keyValues.entrySet().iterator();
        while (keyValueIter.hasNext()) {
          Map.Entry<String, String> keyValue = keyValueIter.next();
          boolean isBogusKeyValue = false;
          if (keyValue.getKey().endsWith("].id")) {
            for (String invalidAttrName : invalidSelectStmtFamilies) {
              if (keyValue.getKey().startsWith(invalidAttrName + "[")) {
                isBogusKeyValue = true;
                break;
              }
            }
          }

          if (isBogusKeyValue) {
            if (!bogusSelectStmtKeys.contains(keyValue.getKey())) {
              keyValueIter.remove();
            } else {
              bogusSelectStmtKeys.remove(keyValue.getKey());

              // keep only the first value, noops otherwise
              int idx = keyValue.getValue().indexOf("\u0007");
              if (idx > -1) {
                keyValue.setValue(keyValue.getValue().substring(0, idx));
              }
            }
          }
        }
      }
    }
  }

  private final static String getMQLAdminRecordWithNameOutputPrefix(RecordKind adminRecordKind) {
    if (adminRecordKind.isAdmin() && adminRecordKind.isQueryable() == true) {
      switch (adminRecordKind) {
        case BUSINESS_OBJECT_TYPE:
          return "business";

        case CONNECTION_TYPE:
          return "relationship";

        case PATH_TYPE:
          return "Path type";

        case INTERFACE_TYPE:
          return "interface";

        case ATTRIBUTE:
          return "attribute";

        case DIMENSION:
          return "business dimension";

        case FORMAT:
          return "format";

        case ACCESS_LIST:
          return "accesslist";

        case GROUP:
          return "group";

        case PERSON:
          return "person";

        case ASSOCIATION:
          return "association";

        case POLICY:
          return "policy";

        case ROLE:
          return "role";

        case PACKAGE:
          return "package";

        case PATH:
          return "path";

        case MODULE:
          return "module";

        case BRANCH:
          return "branch";

        case LINK_TYPE:
          return "Link type";

        default:
          break;
      }
    }
    throw new UnsupportedOperationException(adminRecordKind.toString());
  }

  private final static ParameterizedCommand createAdminRecordCmd(RecordKind adminRecordKind, String adminRecordPattern,
      Optional<String> optWherePattern, boolean queryTenantOnly, Set<String> selectStmts) throws MatrixException {
    int paramIdx = 1;
    // Kinds without the "tenantonly" keyword are restricted to the tenant by the where clause
    final boolean whereTenantOnly = queryTenantOnly && !adminRecordKind.supportScopedQuery();

    StringBuilder mqlCommandWithParameters = new StringBuilder();
    mqlCommandWithParameters.append("list").append(" ");
    mqlCommandWithParameters.append(adminRecordKind.asMQLCmd());
    if (adminRecordKind.supportScopedQuery() && queryTenantOnly) {
      mqlCommandWithParameters.append(" tenantonly");
    }
    mqlCommandWithParameters.append(" $").append(paramIdx++);
    mqlCommandWithParameters.append(" ");
    if (optWherePattern.isPresent() || whereTenantOnly) {
      mqlCommandWithParameters.append("where").append(" \"$").append(paramIdx++).append("\"");
      mqlCommandWithParameters.append(" ");
    }
    if (adminRecordKind == RecordKind.BRANCH) {
      mqlCommandWithParameters.append("all").append(" ");
    }
    if (selectStmts.size() > 0) {
      mqlCommandWithParameters.append("select").append(" ");
      for (Iterator<String> selectStmtIter = selectStmts.iterator(); selectStmtIter.hasNext(); /* do nothing */) {
        selectStmtIter.next();
        mqlCommandWithParameters.append("$").append(paramIdx++);
        if (selectStmtIter.hasNext()) {
          mqlCommandWithParameters.append(" ");
        }
      }
    }

    // Order is important here - it has to match the order of the parameters above
    List<String> parameters = new ArrayList<>();
    parameters.add(adminRecordPattern);
    if (optWherePattern.isPresent()) {
      if (whereTenantOnly) {
        parameters.add("(" + optWherePattern.get() + ") && (istenantscope == TRUE)");
      } else {
        parameters.add(optWherePattern.get());
      }
    } else if (whereTenantOnly) {
      parameters.add("istenantscope == TRUE");
    }
    parameters.addAll(selectStmts);

    return new ParameterizedCommand(mqlCommandWithParameters.toString(), parameters);
  }
}
