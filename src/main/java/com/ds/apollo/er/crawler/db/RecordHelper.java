/*
 * Collects the ids of dependent links and paths from either a raw ObjectWithSelect or a Record.
 * Link ids come from the single "links.link.id" selectable. Path ids are merged from every key
 * that fully matches the paths-array pattern. The Record variants return an empty set for kinds
 * other than business object and connection. Duplicates collapse into one set, which is returned
 * unmodifiable, or empty when nothing is found.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import matrix.db.ObjectWithSelect;

public class RecordHelper {

	private RecordHelper() {
	}

	@SuppressWarnings("unchecked")
	public static final Set<String> getDependentLinkIds(ObjectWithSelect object) {
		// The select data list is cast to a list of strings. A null or empty list yields the
		// shared empty set.
		List<String> linksIds = (List<String>)object.getSelectDataList("links.link.id");

		if (linksIds != null && linksIds.size() > 0) {
			Set<String> ids = new HashSet<>();

			ids.addAll(linksIds);

			return Collections.unmodifiableSet(ids);
		}

		return Collections.emptySet();
	}

	public static final Set<String> getDependentLinkIds(Record record) {
		// Only business objects and connections carry dependents here; any other kind
		// short-circuits to empty.
		if (record.getKind() != RecordKind.BUSINESS_OBJECT && record.getKind() != RecordKind.CONNECTION) {
			return Collections.emptySet();
		}

		List<String> linksIds = record.getAttributeValues("links.link.id");

		if (linksIds != null && linksIds.size() > 0) {
			Set<String> ids = new HashSet<>();

			ids.addAll(linksIds);

			return Collections.unmodifiableSet(ids);
		}

		return Collections.emptySet();
	}

	public static final Set<String> getDependentPathIds(ObjectWithSelect object) {
		Set<String> pathsArraySelectNames = getSelectKeysMatchingPattern(object.getSelectKeys(),
				ERCrawlerConstants.SelectablePattern.PATHS_ARRAY_DOT_PATH_DOT_ID_PATTERN);

		if (pathsArraySelectNames != null && pathsArraySelectNames.size() > 0) {
			Set<String> ids = new HashSet<>();
			List<String> tmpIds;

			// Ids from several matching keys are merged, so an id found under two keys appears
			// once.
			for (String pathsArraySelectName : pathsArraySelectNames) {
				tmpIds = object.getSelectDataList(pathsArraySelectName);
				ids.addAll(tmpIds);
			}

			return Collections.unmodifiableSet(ids);
		}

		return Collections.emptySet();
	}

	public static final Set<String> getDependentPathIds(Record record) {
		if (record.getKind() != RecordKind.BUSINESS_OBJECT && record.getKind() != RecordKind.CONNECTION) {
			return Collections.emptySet();
		}

		Set<String> pathsArraySelectNames = record.getAttributeNamesMatchingPattern(
				"paths",
				ERCrawlerConstants.SelectablePattern.PATHS_ARRAY_DOT_PATH_DOT_ID_PATTERN);

		if (pathsArraySelectNames != null && pathsArraySelectNames.size() > 0) {
			Set<String> ids = new HashSet<>();
			List<String> tmpIds;

			for (String pathsArraySelectName : pathsArraySelectNames) {
				tmpIds = record.getAttributeValues(pathsArraySelectName);
				ids.addAll(tmpIds);
			}

			return Collections.unmodifiableSet(ids);
		}

		return Collections.emptySet();
	}

	/**
	 * Uses matches, so a key must fit the whole pattern, not just contain it. The TreeSet keeps
	 * matching keys in sorted order.
	 */
	private static final Set<String> getSelectKeysMatchingPattern(Collection<String> keys, Pattern pattern) {
		SortedSet<String> matchingKeys = new TreeSet<>();

		for (String key : keys) {
			if (pattern.matcher(key).matches()) {
				matchingKeys.add(key);
			}
		}

		return Collections.unmodifiableSet(matchingKeys);
	}

}
