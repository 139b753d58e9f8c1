package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.MIBHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.google.common.base.Splitter;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentRecordLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ContentRecordLoader.class);

	private static final String FQ_CONTENT_ID_CID_GROUP_NAME = "cid";
	private static final String FQ_CONTENT_ID_BRANCH_GROUP_NAME = "branch";
	private static final String FQ_CONTENT_ID_ITERATION_GROUP_NAME = "iteration";

	private static final Pattern FQ_CONTENT_ID_PATTERN = Pattern
			.compile("^(?<" + FQ_CONTENT_ID_CID_GROUP_NAME + ">[^/]+)(/?(?<" + FQ_CONTENT_ID_BRANCH_GROUP_NAME
					+ ">[^/]+))?(/(?<" + FQ_CONTENT_ID_ITERATION_GROUP_NAME + ">[0-9]+))?$");

	private static final Splitter CSELECTDELIM_SPLITTER = Splitter.on("\u0007");

	private static final String BOCONTENT_PREFIX = "bocontent.";
	private static final String ROCONTENT_PREFIX = "rocontent.";
	private static final String PATHCONTENT_PREFIX = "pathcontent.";

	private ContentRecordLoader() {
	}

	public static final List<Record> load(TenantDatabaseContext dbContext, RecordKind kind,
			Set<String> requestedContentIds, SelectableSet selectableSet, DateTimeFormatter inputDateTimeFormatter,
			DateTimeFormatter outputDateTimeFormatter, Optional<String> optTransactionId) throws MatrixException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Load content records [ids='{}']",
					requestedContentIds.stream().collect(Collectors.joining(",")));
		}

		final Map<String, List<Integer>> requestedIterationsPerCIDBranchMap = new HashMap<>();

		final StringBuilder pattern = new StringBuilder();
		for (final String requestedContentId : requestedContentIds) {
			final Matcher matcher = FQ_CONTENT_ID_PATTERN.matcher(requestedContentId);
			if (matcher.matches()) {
				final String cid = matcher.group(FQ_CONTENT_ID_CID_GROUP_NAME);
				final String branchForContentId = matcher.group(FQ_CONTENT_ID_BRANCH_GROUP_NAME);
				final String requestedIteration = matcher.group(FQ_CONTENT_ID_ITERATION_GROUP_NAME);
				if (requestedIteration != null) {
					try {
						int iterationValue = Integer.parseInt(requestedIteration);
						String requestedIterationsPerCIDBranchMapKey = getRequestedIterationsPerCIDBranchMapKey(cid,
								branchForContentId);
						List<Integer> requestedIterations = requestedIterationsPerCIDBranchMap
								.computeIfAbsent(requestedIterationsPerCIDBranchMapKey, key -> new ArrayList<>());
						requestedIterations.add(iterationValue);
					} catch (NumberFormatException e) {
						LOGGER.warn("Ignored requested entry: invalid iteration '{}' for content id '{}'",
								requestedIteration, requestedContentId, e);
						continue;
					}
				}
				if (cid != null && cid.length() > 0) {
					if (pattern.length() > 0) {
						pattern.append(",");
					}
					pattern.append(cid);
				}
			} else {
				LOGGER.warn("Ignored requested entry: invalid content id '{}'", requestedContentId);
			}
		}

		final String contentKind = transformRecordKindToContentQueryKind(kind);
		final MQLExecWithBindParams listCIDcmd = MQLExecWithBindParams.getParams().useStreaming(true)
				.setCmd("list contentid " + contentKind + " $1");
		listCIDcmd.setArgs(new String[] {pattern.toString() });
		final List<Map> resultsList = listCIDcmd.setSelects(selectableSet.getSelectablesAsStringList())
				.execList(dbContext.getDatabaseContext());

		final String contentInstSelectable = getContentInstSelectable(kind);
		final String contentPrefixForKind = getContentPrefix(kind);

		final List<Record> result = new ArrayList<>();
		final Record.Builder recordBuilder = new Record.Builder(inputDateTimeFormatter, outputDateTimeFormatter);

		if (resultsList != null) {
			for (final Map singleContentResult : resultsList) {
				// For each MQL list content instruction result
				String instances = (String) singleContentResult.get(contentInstSelectable);

				if (instances == null)
					continue;

				List<String> instancesList = CSELECTDELIM_SPLITTER.splitToList(instances);

				Map<String, List<String>> valuesByKey = new HashMap<>(singleContentResult.size());
				for (final Iterator<Map.Entry> it = singleContentResult.entrySet().iterator(); it.hasNext();) {
					final Map.Entry entry = it.next();
					if (((String) entry.getKey()).startsWith(contentPrefixForKind)) {
						// Split value to have content for each instance
						List<String> splittedValues = CSELECTDELIM_SPLITTER.splitToList((String) entry.getValue());
						if (splittedValues.size() != instancesList.size()) {
							throw new IllegalStateException("Invalid value '" + ((String) entry.getValue())
									+ "' for key '" + ((String) entry.getKey()) + "', split size is '"
									+ splittedValues.size() + "' rather than '" + instancesList.size() + "'");
						}
						valuesByKey.put(((String) entry.getKey()).substring(contentPrefixForKind.length()),
								splittedValues);
						valuesByKey.put((String) entry.getKey(), splittedValues);
					} else {
						// Add also it is not content but is part of it so it has
						// the same value for each instance
						List<String> allSameValuesPerInstancesList = new ArrayList<>(instancesList.size());
						for (int i = 0; i < instancesList.size(); i++) {
							allSameValuesPerInstancesList.add((String) entry.getValue());
						}
						valuesByKey.put((String) entry.getKey(), allSameValuesPerInstancesList);
					}
				}

				for (int i = 0; i < instancesList.size(); i++) {
					final String contentID = valuesByKey.get("contentid").get(i);
					if (contentID == null || contentID.isEmpty()) {
						throw new RuntimeException(
								"Missing content id from data for inst '" + instancesList.get(i) + "'");
					}

					String branchFullValue = valuesByKey.get(ContentRecordLoader.getBranchSelectable(kind)).get(i);
					String branch = MIBHelper.getBranchUUIDWithoutPrefix(branchFullValue);
					if (branch == null || branch.isEmpty()) {
						throw new RuntimeException(
								"Missing branch UUID from data for inst '" + instancesList.get(i) + "'");
					}

					String fmi = valuesByKey.get(ContentRecordLoader.getFMISelectable(kind)).get(i);
					if (fmi == null || fmi.isEmpty()) {
						throw new RuntimeException("Missing fmi from data for inst '" + instancesList.get(i) + "'");
					}
					// Build the content URI from content id, branch and fmi
					final String dataRecordId = MIBHelper.createContentURI(contentID, branch, fmi);

					if (isValidContentInst(requestedIterationsPerCIDBranchMap, requestedContentIds, contentID, branch,
							fmi, instancesList.get(i), kind, valuesByKey, i)) {
						for (final Iterator<Map.Entry<String, List<String>>> it = valuesByKey.entrySet()
								.iterator(); it.hasNext();) {
							final Map.Entry<String, List<String>> entry = it.next();
							recordBuilder.withKeyValue(entry.getKey(), entry.getValue().get(i));
						}
						recordBuilder.withKeyValue("id", dataRecordId);
						recordBuilder.withKeyValue("type", kind.getERDataModelClassName());
						result.add(recordBuilder.build(kind, optTransactionId));
						recordBuilder.recycle();
					} else {
						LOGGER.debug("Ignored not requested content '{}'", dataRecordId);
					}
				}
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Loaded content records '{}'",
					result.stream().map(r -> r.toString()).collect(Collectors.joining(",")));
		}

		return Collections.unmodifiableList(result);
	}

	private static final boolean isValidContentInst(Map<String, List<Integer>> requestedIterationsPerCIDBranchMap,
			Set<String> requestedContentIds, String contentID, String branch, String fmi, String contentInstID,
			RecordKind kind, Map<String, List<String>> valuesByKey, int i) {
		boolean valid = requestedContentIds.contains(contentID)
				|| requestedContentIds.contains(getRequestedIterationsPerCIDBranchMapKey(contentID, branch));

		if (!valid) {
			// It is not a requested cid or branch, so check for iteration
			String keyForContentIDAndBranch = getRequestedIterationsPerCIDBranchMapKey(contentID, branch);
			List<Integer> requestedIterations = requestedIterationsPerCIDBranchMap.get(keyForContentIDAndBranch);
			if (requestedIterations != null) {
				int currentFMIValue = 0;
				try {
					currentFMIValue = Integer.parseInt(fmi);
				} catch (NumberFormatException e) {
					// It should never happen
					return false;
				}
				String lmi = valuesByKey.get(ContentRecordLoader.getLMISelectable(kind)).get(i);
				if (lmi == null || lmi.isEmpty())
					throw new RuntimeException("Missing lmi for content inst '" + contentInstID + "'");
				int currentLMIValue = 0;
				try {
					currentLMIValue = Integer.parseInt(lmi);
				} catch (NumberFormatException e) {
					// It should never happen
					return false;
				}
				for (int currentRequestedIteration : requestedIterations) {
					// the requested iteration must lie within the fmi..lmi range of the instance
					if (currentRequestedIteration >= currentFMIValue && currentRequestedIteration <= currentLMIValue) {
						valid = true;
						break;
					}
				}
			} // else requestedIterations is null, so it means that requestedIterationsPerCIDBranchMap does not contains the key for current contentid/branch uuid
		}

		return valid;
	}

	private static final String getRequestedIterationsPerCIDBranchMapKey(String cid, String branch) {
		return cid + "/" + branch;
	}

	private static final String getContentPrefix(RecordKind kind) {
		switch (kind) {
		case BUSINESS_OBJECT_CONTENT:
			return BOCONTENT_PREFIX;
		case CONNECTION_CONTENT:
			return ROCONTENT_PREFIX;
		case PATH_CONTENT:
			return PATHCONTENT_PREFIX;

		default:
			throw new UnsupportedOperationException(kind.name());
		}
	}

	private static final String getContentInstSelectable(RecordKind kind) {
		switch (kind) {
		case BUSINESS_OBJECT_CONTENT:
			return BOCONTENT_PREFIX + "contentinst";
		case CONNECTION_CONTENT:
			return ROCONTENT_PREFIX + "contentinst";
		case PATH_CONTENT:
			return PATHCONTENT_PREFIX + "contentinst";
		default:
			throw new UnsupportedOperationException(kind.name());
		}
	}

	private static final String getFMISelectable(RecordKind kind) {
		switch (kind) {
		case BUSINESS_OBJECT_CONTENT:
			return BOCONTENT_PREFIX + "fmi";
		case CONNECTION_CONTENT:
			return ROCONTENT_PREFIX + "fmi";
		case PATH_CONTENT:
			return PATHCONTENT_PREFIX + "fmi";
		default:
			throw new UnsupportedOperationException(kind.name());
		}
	}

	private static final String getLMISelectable(RecordKind kind) {
		switch (kind) {
		case BUSINESS_OBJECT_CONTENT:
			return BOCONTENT_PREFIX + "lmi";
		case CONNECTION_CONTENT:
			return ROCONTENT_PREFIX + "lmi";
		case PATH_CONTENT:
			return PATHCONTENT_PREFIX + "lmi";
		default:
			throw new UnsupportedOperationException(kind.name());
		}
	}

	private static final String getBranchSelectable(RecordKind kind) {
		switch (kind) {
		case BUSINESS_OBJECT_CONTENT:
			return BOCONTENT_PREFIX + "branch";
		case CONNECTION_CONTENT:
			return ROCONTENT_PREFIX + "branch";
		case PATH_CONTENT:
			return PATHCONTENT_PREFIX + "branch";
		default:
			throw new UnsupportedOperationException(kind.name());
		}
	}

	private static final String transformRecordKindToContentQueryKind(RecordKind kind) {
		switch (kind) {
		case BUSINESS_OBJECT_CONTENT:
			return "bocontent";
		case CONNECTION_CONTENT:
			return "rocontent";
		case PATH_CONTENT:
			return "pathcontent";
		default:
			throw new UnsupportedOperationException(kind.name());
		}
	}

}
