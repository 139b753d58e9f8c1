/*
 * Holds an insertion-ordered set of selectable names for one record kind, each mapped to the type
 * values it applies to, and converts them into bosSelectableMapSt entries. The Builder's only
 * public entry point tags each selectable with the ALL_TYPES_VALUE marker, so every selectable
 * ends up mapped to that marker alone. build copies the builder's multimap into an immutable one,
 * so later builder calls do not alter a set that was already built.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.matrixone.jdl.bosSelectableMapSt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.StringList;

@ThreadSafe
public class SelectableSet {

	/**
	 * Marker type meaning the selectable applies to every type; asBosSelectableMapStList emits it
	 * as an empty name.
	 */
	private static final String ALL_TYPES_VALUE = "__ER_CRAWLER_SELECTABLESET_ALL_TYPES__";

	private final RecordKind recordKind;

	private final ImmutableSetMultimap<String, String> typesPerSelectable;

	public static class Builder {

		private final SetMultimap<String, String> typesPerSelectable;

		public Builder() {
			this.typesPerSelectable = MultimapBuilder.linkedHashKeys().linkedHashSetValues().build();
		}

		public SelectableSet build(RecordKind recordKind) {
			return new SelectableSet(recordKind, this.typesPerSelectable);
		}

		public Builder withSelectable(String selectable) {
			return withSelectable(selectable, ALL_TYPES_VALUE);
		}

		private Builder withSelectable(String selectable, String type) {
			Strings.requireNotNullOrEmpty(selectable, "selectable");
			Strings.requireNotNullOrEmpty(type, "type");

			// there's no need to add anything if the selectable was configured with all types
			Set<String> types = this.typesPerSelectable.get(selectable);
			// Guava's get never returns null, so this check skips a selectable already tagged with
			// the marker; adding the same name twice is a no-op.
			if (types != null && types.contains(ALL_TYPES_VALUE)) {
				return this;
			}

			if (ALL_TYPES_VALUE.equals(type)) {
				// remove all existing configuration because we want to keep only the all-types entry
				this.typesPerSelectable.removeAll(selectable);
			}
			this.typesPerSelectable.put(selectable, type);

			return this;
		}
	}

	private SelectableSet(RecordKind recordKind, SetMultimap<String, String> typesPerSelect) {
		this.typesPerSelectable = ImmutableSetMultimap
				.<String, String>builder()
				.putAll(Objects.requireNonNull(typesPerSelect, "typesPerSelect"))
				.build();
		this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
	}

	public List<bosSelectableMapSt> asBosSelectableMapStList(boolean excludeHistory) {

		List<bosSelectableMapSt> result = new ArrayList<>();

		// invert the entries: we want to go from <types per selectable> to <selectables per type>
		final SetMultimap<String, String> reverse = Multimaps.invertFrom(this.typesPerSelectable, MultimapBuilder
				.linkedHashKeys().linkedHashSetValues().build());
		// Despite the variable names, each key of reverse is a type value and the set under it
		// holds selectables. One bosSelectableMapSt is built per type, with the type in its first
		// array and the selectables in its second.
		for (String selectable : reverse.keySet()) {
			Set<String> types = reverse.get(selectable);
			String[] selectableNames = null;
			String[] typeNames = null;

			if (ALL_TYPES_VALUE.equals(selectable)) {
				// the all-types entry is written as an empty name
				selectableNames = new String[] { "" };
			} else {
				selectableNames = new String[] { selectable };
			}

			// drop the entries starting with "history" when requested
			if (excludeHistory) {
				// Removing through the iterator changes only the freshly built reverse multimap,
				// never the immutable field, so repeated calls see the full set. With selectables
				// name and history.x and excludeHistory true, the entry becomes [""] and ["name"].
				Iterator<String> typesIterator = types.iterator();
				while (typesIterator.hasNext()) {
					String type = typesIterator.next();
					if (type.startsWith("history")) {
						typesIterator.remove();
					}
				}
			}

			// If filtering removed every selectable, the entry is still added with an empty second
			// array.
			typeNames = types.toArray(new String[types.size()]);

			bosSelectableMapSt selectableMapSt = new bosSelectableMapSt(selectableNames, typeNames);

			result.add(selectableMapSt);
		}
		return result;
	}

	public RecordKind getRecordKind() {
		return this.recordKind;
	}

	/**
	 *
	 * @return a Set of the names of all configured selectables. It could be empty but never null
	 */
	public Set<String> getSelectables() {
		return this.typesPerSelectable.keySet();
	}

	public StringList getSelectablesAsStringList() {
		// Returns a new list on each call, in the same insertion order as getSelectables.
		StringList list = new StringList();
		list.addAll(this.typesPerSelectable.keySet());
		return list;
	}

	@Override
	public String toString() {
		// Prints one line per selectable, such as 'name' -TYPES->
		// '__ER_CRAWLER_SELECTABLESET_ALL_TYPES__', between a header naming the record kind and a
		// closing brace.
		StringBuilder out = new StringBuilder();
		out.append("SelectableSet [recordKind='");
		out.append(this.recordKind);
		out.append("'] {");
		for (String selectable : this.typesPerSelectable.keySet()) {
			out.append(System.lineSeparator());
			out.append("\t'");
			out.append(selectable);
			out.append("'");
			out.append(" -TYPES-> '");
			out.append(this.typesPerSelectable.get(selectable).stream().collect(Collectors.joining(",")));
			out.append("'");
		}
		out.append(System.lineSeparator());
		out.append("}");

		return out.toString();
	}
}
