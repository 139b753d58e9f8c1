/*
 * Groups SelectableSet instances by record kind. Its Builder keeps one SelectableSet.Builder per
 * kind, created on first use, and build turns each of them into a SelectableSet.
 * disableSelectables produces a new instance by running the current contents back through the same
 * Builder. The backing map is a HashMap, so getSelectableSets has no defined order.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SelectableSets {
	public static class Builder {

		private final Map<RecordKind, SelectableSet.Builder> selectableSetBuilderPerKind;

		public Builder() {
			this.selectableSetBuilderPerKind = new HashMap<>();
		}

		public SelectableSets build() {
			final Map<RecordKind, SelectableSet> selectableSets = new HashMap<>();
			for (Map.Entry<RecordKind, SelectableSet.Builder> entry : this.selectableSetBuilderPerKind.entrySet()) {
				// Each kind's builder is passed its own key, so every built set reports the kind
				// it was registered under.
				selectableSets.put(entry.getKey(), entry.getValue().build(entry.getKey()));
			}

			return new SelectableSets(selectableSets);
		}

		public Builder withSelectableSets(SelectableSets selectableSets) {
			Objects.requireNonNull(selectableSets, "selectableSets");
			// Copies only selectable names into this builder, merging them with what it already
			// holds; SelectableSet.Builder ignores duplicates.
			for (SelectableSet eachSelectableSet : selectableSets.getSelectableSets()) {
				for (String eachSelectable : eachSelectableSet.getSelectables()) {
					withSelectable(eachSelectableSet.getRecordKind(), eachSelectable);
				}
			}
			return this;
		}

		public Builder withSelectables(final RecordKind recordKind, final Set<String> selectables) {
			Objects.requireNonNull(recordKind, "recordKind");

			// The kind's builder is created even when selectables is empty, so the kind still
			// appears in the built result with an empty set. A null set throws
			// NullPointerException in the loop.
			final SelectableSet.Builder selectableSetBuilder = this.selectableSetBuilderPerKind.computeIfAbsent(
					recordKind,
					kind -> new SelectableSet.Builder());

			for (final String eachSelectable : selectables) {
				selectableSetBuilder.withSelectable(eachSelectable);
			}

			return this;
		}

		public Builder withSelectable(final RecordKind recordKind, final String selectable) {
			Objects.requireNonNull(recordKind, "recordKind");
			this.selectableSetBuilderPerKind.computeIfAbsent(
					recordKind,
					kind -> new SelectableSet.Builder()).withSelectable(selectable);
			return this;
		}
	}

	private final Map<RecordKind, SelectableSet> selectableSets;

	private SelectableSets(final Map<RecordKind, SelectableSet> selectableSets) {
		this.selectableSets = Collections
				.unmodifiableMap(Objects.requireNonNull(selectableSets, "selectableSets"));
	}

	public Collection<SelectableSet> getSelectableSets() {
		return this.selectableSets.values();
	}

	public SelectableSet getSelectableSet(final RecordKind recordKind) {
		// Returns null for a kind with no registered set.
		return this.selectableSets.get(recordKind);
	}

	public SelectableSets disableSelectables(Collection<String> disabledSelectable) {
		// With nothing to disable, the same instance is returned rather than a copy.
		if (disabledSelectable == null || disabledSelectable.size() <= 0) {
			return this;
		}
		SelectableSets.Builder newSelectableSetsBuilder = new Builder();
		for (SelectableSet eachSelectableSet : this.selectableSets.values()) {
			// The selectables are copied because getSelectables returns the immutable multimap's
			// key view. For example, {name, history.x} minus [history.x] leaves {name}, and a kind
			// left with no selectables remains in the result with an empty set.
			Set<String> aSelectablesCopy = new HashSet<>(eachSelectableSet.getSelectables());
			aSelectablesCopy.removeAll(disabledSelectable);
			newSelectableSetsBuilder.withSelectables(eachSelectableSet.getRecordKind(), aSelectablesCopy);
		}
		return newSelectableSetsBuilder.build();
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		for (SelectableSet eachSet : this.selectableSets.values()) {
			out.append(System.lineSeparator());
			out.append(eachSet.toString());
		}
		return out.toString();
	}
}
