/*
 * Collects the filter criteria for a crawl through chained Builder calls and exposes them for
 * reading: queryable record kinds, MQL where-clause fragments and date-time filters per kind, and
 * a vault pattern. Each Builder method that takes a kind throws IllegalArgumentException for a
 * kind that is not queryable, leaving the builder unchanged. Text fragments are joined with " && "
 * as they are added. Date-time filters are kept as objects and turned into text only when
 * getResolvedMqlWhereClause is called with two date formats, which then joins both parts for one
 * kind. asString renders everything, resolving each kind's clause with fixed formats.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

/**
 * The filters of a crawl job, set up through the fluent-style {@link Builder}.
 */
public class CrawlFilters {

  /**
   * The builder of {@link CrawlFilters} instance. Allows to add multiple filtering criteria one
   * after the other, but it is otherwise not reusable: once {@link #build()} has been called, it is
   * advised to discard the {@link Builder} instance (specifically the filter criteria it
   * references) and use a new fresh, empty one if additional filtering criteria are needed.
   */
  public static class Builder {
    /**
     * Kinds to crawl; the EnumSet holds each kind at most once, so repeating withRecordKindFilter
     * for a kind has no further effect, and an empty set makes getRecordKindFilters return an
     * empty Optional.
     */
    private final EnumSet<RecordKind> recordKinds = EnumSet.noneOf(RecordKind.class);
    /**
     * One combined clause string per kind, grown by appendMqlWhereClause; a kind with no fragments
     * has no key.
     */
    private final Map<RecordKind, String> mqlWhereClauses = new HashMap<>();
    /**
     * Date-time filters per kind in insertion order; each list is created on the first filter for
     * its kind, so a kind without filters has no key.
     */
    private final Map<RecordKind, List<MqlDateTimeFilter>> mqlDateTimeFilters = new HashMap<>();
    private String vaultPattern = null;

    /**
     * Only in the build step is the {@link CrawlFilters} instance actually created. It is the
     * {@link Builder} caller's reponsability to discard the {@link Builder} instance and only keep
     * track of the resulting {@link CrawlFilters} instance.
     */
    public CrawlFilters build() {
      // The builder's own collections are passed without copying, so builder calls made after
      // build() also change the built instance.
      return new CrawlFilters(this.recordKinds, this.mqlWhereClauses, this.mqlDateTimeFilters,
          this.vaultPattern);
    }

    public Builder withMqlDateTimeFilter(final RecordKind recordKind,
        final MqlDateTimeFilter mqlDateTimeFilter) {
      Objects.requireNonNull(recordKind, "recordKind");
      Objects.requireNonNull(mqlDateTimeFilter, "mqlDateTimeFilter");
      // Checked before anything is stored, so a rejected kind leaves the builder unchanged;
      // duplicate filters are kept, and each later becomes its own parenthesized term.
      if (recordKind.isQueryable()) {
        final List<MqlDateTimeFilter> dateTimeFilters = this.mqlDateTimeFilters.computeIfAbsent(
            recordKind, rk -> new ArrayList<>());
        dateTimeFilters.add(mqlDateTimeFilter);
      } else {
        throw new IllegalArgumentException("RecordKind '" + recordKind + "' is not queryable");
      }
      return this;
    }

    public Builder withMqlWhereClause(final RecordKind recordKind,
        final String mqlWhereClause) {
      Objects.requireNonNull(recordKind, "recordKind");
      Objects.requireNonNull(mqlWhereClause, "mqlWhereClause");

      if (recordKind.isQueryable()) {
        appendMqlWhereClause(recordKind, mqlWhereClause);
      } else {
        throw new IllegalArgumentException("RecordKind '" + recordKind + "' is not queryable");
      }
      return this;
    }

    public Builder withRecordKindFilter(final RecordKind recordKind) {
      Objects.requireNonNull(recordKind, "recordKind");
      if (recordKind.isQueryable()) {
        this.recordKinds.add(recordKind);
      } else {
        throw new IllegalArgumentException("RecordKind '" + recordKind + "' is not queryable");
      }
      return this;
    }

    public Builder withVaultPattern(final String vaultPattern) {
      // A null or empty pattern clears any earlier pattern instead of being stored; the last call
      // wins.
      if (vaultPattern != null && vaultPattern.length() > 0) {
        this.vaultPattern = vaultPattern;
      } else {
        this.vaultPattern = null;
      }
      return this;
    }

    private void appendMqlWhereClause(final RecordKind recordKind,
        final String mqlWhereClause) {
      Objects.requireNonNull(recordKind, "recordKind");
      Objects.requireNonNull(mqlWhereClause, "mqlWhereClause");
      final String currentMqlWhereClause = this.mqlWhereClauses.get(recordKind);
      final StringBuilder mqlWhereClauseBuilder = new StringBuilder();
      // Example: a first clause "a = 1" stores "(a = 1)", and a second " b = 2 " for the same kind
      // gives "(a = 1) && (b = 2)", because each fragment is trimmed and wrapped before joining,
      // which keeps each fragment's own operators grouped.
      if (currentMqlWhereClause != null) {
        mqlWhereClauseBuilder.append(currentMqlWhereClause);
        mqlWhereClauseBuilder.append(" && ");
      }
      mqlWhereClauseBuilder.append("(");
      mqlWhereClauseBuilder.append(mqlWhereClause.trim());
      mqlWhereClauseBuilder.append(")");
      this.mqlWhereClauses.put(recordKind, mqlWhereClauseBuilder.toString());
    }
  }

  private final String vaultPattern;
  private final EnumSet<RecordKind> recordKinds;
  private final Map<RecordKind, String> mqlWhereClauses;
  private final Map<RecordKind, List<MqlDateTimeFilter>> mqlDateTimeFilters;

  private CrawlFilters(final EnumSet<RecordKind> recordKinds,
      final Map<RecordKind, String> mqlWhereClauses,
      final Map<RecordKind, List<MqlDateTimeFilter>> mqlDateTimeFilters,
      final String vaultPattern) {
    this.recordKinds = Objects.requireNonNull(recordKinds, "recordKinds");
    this.mqlWhereClauses = Objects.requireNonNull(mqlWhereClauses, "mqlWhereClauses");
    this.mqlDateTimeFilters = Objects.requireNonNull(mqlDateTimeFilters, "mqlDateTimeFilters");
    // May be null, which means no vault pattern was set.
    this.vaultPattern = vaultPattern;
  }

  /**
   * Looks up the kind's stored text clause and builds its date-time clause with the given formats,
   * then joins the two with " && " when both exist, returns whichever one exists, or returns empty
   * when neither does; for example, the text "(a = 1)" with one date filter gives "(a = 1) &&
   * (<filter clause>)".
   */
  public Optional<String> getResolvedMqlWhereClause(
      final SimpleDateFormat mqlDateTimeFilterDisplayFormat,
      final SimpleDateFormat mqlDateTimeFilterFormat, final RecordKind recordKind) {
    final String mqlWhereClause = this.mqlWhereClauses.get(recordKind);
    final String mqlDateTimeFiltersWhereClause = computeMqlDateTimeFiltersWhereClause(recordKind,
        mqlDateTimeFilterDisplayFormat, mqlDateTimeFilterFormat);

    if (mqlWhereClause != null && mqlDateTimeFiltersWhereClause != null) {
      return Optional.ofNullable(mqlWhereClause + " && " + mqlDateTimeFiltersWhereClause);
    } else if (mqlWhereClause == null && mqlDateTimeFiltersWhereClause != null) {
      return Optional.ofNullable(mqlDateTimeFiltersWhereClause);
    } else if (mqlWhereClause != null && mqlDateTimeFiltersWhereClause == null) {
      return Optional.ofNullable(mqlWhereClause);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Returns the internal set itself, not a copy.
   */
  public Optional<EnumSet<RecordKind>> getRecordKindFilters() {
    if (this.recordKinds.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of(this.recordKinds);
    }
  }

  public String getVaultPattern() {
    return vaultPattern;
  }

  @Override
  public String toString() {
    return asString("");
  }

  public String asString(final String indent) {
    final StringBuilder sb = new StringBuilder();

    sb.append(indent);
    sb.append("CrawlFilters {");

    // The vault line is written only when a pattern is set, and it is prefixed by a tab but not by
    // indent.
    if (this.vaultPattern != null) {
      sb.append(System.lineSeparator());
      sb.append("\tvaultPattern='");
      sb.append(this.vaultPattern);
      sb.append("'");
    }

    sb.append(System.lineSeparator());
    // Each selected kind goes on its own indented line.
    if (!this.recordKinds.isEmpty()) {
      for (final RecordKind recordKind : this.recordKinds) {
        sb.append(indent);
        sb.append("\t");
        sb.append(recordKind.toString());
        sb.append(System.lineSeparator());
      }
    }

    //Extra information on MQL filters, if any
    for (RecordKind recordKind : RecordKind.values()) {
      if (recordKind.isQueryable()) {
        final SimpleDateFormat mqlDateTimeFilterDisplayFormat = new SimpleDateFormat(
            "EEE MMM d, yyyy hh:mm:ss a z");
        final SimpleDateFormat mqlDateTimeFilterFormat = new SimpleDateFormat(
            "yyyy/MM/dd'@'HH:mm:ss:z");
        // The display format keeps the default time zone while the filter format is fixed to GMT;
        // fresh instances are made for each kind.
        mqlDateTimeFilterFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Optional<String> mqlWhereClause = getResolvedMqlWhereClause(mqlDateTimeFilterDisplayFormat,
            mqlDateTimeFilterFormat, recordKind);
        if (mqlWhereClause.isPresent()) {
          sb.append(indent);
          sb.append("\t");
          sb.append(recordKind.toString());
          sb.append(" WHERE `");
          sb.append(mqlWhereClause.get());
          sb.append("`");
          sb.append(System.lineSeparator());
        }
      }
    }

    sb.append(indent);
    sb.append("}");

    return sb.toString();
  }

  private String computeMqlDateTimeFiltersWhereClause(final RecordKind recordKind,
      final SimpleDateFormat mqlDateTimeFilterDisplayFormat,
      final SimpleDateFormat mqlDateTimeFilterFormat) {
    final List<MqlDateTimeFilter> dateTimeFilters = this.mqlDateTimeFilters.get(recordKind);
    // No list, or an empty one, gives null, which getResolvedMqlWhereClause treats as having no
    // date-time clause.
    if (dateTimeFilters == null || dateTimeFilters.size() <= 0) {
      return null;
    }

    final StringBuilder sb = new StringBuilder();
    for (final MqlDateTimeFilter filter : dateTimeFilters) {
      // The separator goes before every filter but the first, so two filters give "(f1) && (f2)".
      if (sb.length() > 0) {
        sb.append(" && ");
      }
      sb.append("(");
      sb.append(filter.asMqlWhereClause(mqlDateTimeFilterDisplayFormat, mqlDateTimeFilterFormat));
      sb.append(")");
    }
    return sb.toString();
  }
}
