package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.Record.Builder;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.DateTimeHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class RecordFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecordFactory.class);

	private static final Set<String> DATE_TIME_SELECTABLES;

	static {
		Set<String> dateTimeSelectables = new HashSet<>();
		dateTimeSelectables.add("modified");
		dateTimeSelectables.add("originated");
		DATE_TIME_SELECTABLES = Collections.unmodifiableSet(dateTimeSelectables);
	}

	private RecordFactory() {
	}

	public static final List<Record> makeDependentRecords(Logger pJobLogger, Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) throws Exception {
		return makeDependentRecords(pJobLogger, pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter, Optional.empty());
	}


	public static final List<Record> makeDependentRecords(Logger pJobLogger, Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter, Optional<Integer> pOptIteration) throws Exception {
		List<Record> outResult = new ArrayList<>();
		// interfaces
		List<Record> interfaces = makeInterfaces(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter);
		if (pJobLogger.isTraceEnabled()) {
			for (Record ifc : interfaces) {
				pJobLogger.trace("Generated dependent interface record '{}' from record '{}' of kind '{}'", ifc.toString(), pRecord.getId(), pRecord.getKind().name());
			}
		}
		outResult.addAll(interfaces);
		// files
		List<Record> files = makeFiles(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter);
		if (pJobLogger.isTraceEnabled()) {
			for (Record file : files) {
				pJobLogger.trace("Generated dependent file record '{}' from record '{}' of kind '{}'", file.toString(), pRecord.getId(), pRecord.getKind().name());
			}
		}
		outResult.addAll(files);
		// policy states
		List<Record> policyStates = makePolicyStates(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter, true);
		if (pJobLogger.isTraceEnabled()) {
			for (Record policyState : policyStates) {
				pJobLogger.trace("Generated dependent policy state record '{}' from record '{}' of kind '{}'", policyState.toString(), pRecord.getId(), pRecord.getKind().name());
			}
		}
		outResult.addAll(policyStates);
		// properties
		List<Record> properties = makeProperties(pRecord);
		if (pJobLogger.isTraceEnabled()) {
			for (Record property : properties) {
				pJobLogger.trace("Generated dependent property record '{}' from record '{}' of kind '{}'", property.toString(), pRecord.getId(), pRecord.getKind().name());
			}
		}
		outResult.addAll(properties);
		// units
		List<Record> units = makeUnits(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter);
		if (pJobLogger.isTraceEnabled()) {
			for (Record unit : units) {
				pJobLogger.trace("Generated dependent unit record '{}' from record '{}' of kind '{}'", unit.toString(), pRecord.getId(), pRecord.getKind().name());
			}
		}
		outResult.addAll(units);
		// branch iterations
		List<Record> branchIterations = makeBranchIterations(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter, pOptIteration);
		if (pJobLogger.isTraceEnabled()) {
			for (Record branchIteration : branchIterations) {
				pJobLogger.trace("Generated dependent branch iteration record '{}' from record '{}' of kind '{}' [optIteration='{}']",
					branchIteration.toString(), pRecord.getId(), pRecord.getKind().name(), pOptIteration.orElse(null));
			}
		}
		outResult.addAll(branchIterations);
		// done
		return Collections.unmodifiableList(outResult);
	}


	public static final List<Record> makeBranchIterations(Record pBranch, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) throws Exception {
		return makeBranchIterations(pBranch, pDBDateTimeFormatter, pIndexDateTimeFormatter, Optional.empty());
	}


	public static final List<Record> makeBranchIterations(Record pBranch, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter, Optional<Integer> pOptIteration) throws Exception {
		if (pBranch.getKind() != RecordKind.BRANCH) {
			return Collections.emptyList();
		}

		List<String> iterations = pBranch.getAttributeValues("iteration");
		if (iterations == null || iterations.size() <= 0) {
			return Collections.emptyList();
		}

		Builder builder = new Builder();
		if (pOptIteration.isPresent()) {
			List<Record> branchIterations = new ArrayList<>(1);
			if (pOptIteration.get().intValue() >= 0) {
				if (pBranch.getAttributeNamesMatchingPrefix(new StringBuilder().append("iteration").append("[").append(pOptIteration.get()).append("].").toString()).size() == 0) {
					LOGGER.error("Impossible to build branch iteration '{}' from record '{}': iteration is missing", pOptIteration.get(), pBranch.getId());
				} else {
					branchIterations.add(makeBranchIteration(String.valueOf(pOptIteration.get()), pBranch, builder, pDBDateTimeFormatter, pIndexDateTimeFormatter));
				}
			}
			return Collections.unmodifiableList(branchIterations);
		}

		// others = all
		List<Record> branchIterations = new ArrayList<>(iterations.size());
		for (String iteration : iterations) {
			branchIterations.add(makeBranchIteration(iteration, pBranch, builder, pDBDateTimeFormatter, pIndexDateTimeFormatter));
		}

		return Collections.unmodifiableList(branchIterations);
	}


	public static final List<Record> makeUnits(Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) throws Exception {
		if (pRecord.getKind() != RecordKind.DIMENSION) {
			return Collections.emptyList();
		}

		Set<String> units = pRecord.getAttributeNamesMatchingPattern("unit", ERCrawlerConstants.SelectablePattern.UNIT_ARRAY_DOT_NAME_PATTERN);
		if (units == null || units.isEmpty()) {
			return Collections.emptyList();
		}

		List<Record> outList = new ArrayList<>(units.size());
		Builder builder = new Builder();

		for (String unit : units) {
			String unitId = pRecord.getAttributeValue(unit);
			outList.add(makeUnit(unitId, pRecord, builder, pDBDateTimeFormatter, pIndexDateTimeFormatter));
		}

		return Collections.unmodifiableList(outList);
	}


	public static final List<Record> makeProperties(Record pRecord) throws Exception {
		if (!pRecord.getKind().isAdmin()) {
			return Collections.emptyList();
		}

		Set<String> properties = pRecord.getAttributeNamesMatchingPattern("property",
			ERCrawlerConstants.SelectablePattern.PROPERTY_ARRAY_DOT_NAME_PATTERN);
		if (properties == null || properties.isEmpty()) {
			return Collections.emptyList();
		}

		List<Record> outList = new ArrayList<>(properties.size());
		Builder builder = new Builder();

		for (String property : properties) {
			String propertyName = pRecord.getAttributeValue(property);
			outList.add(makeProperty(propertyName, pRecord, builder));
		}

		return Collections.unmodifiableList(outList);
	}


	public static final List<Record> makeFiles(Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) throws Exception {
		if (pRecord.getKind() != RecordKind.BUSINESS_OBJECT) {
			return Collections.emptyList();
		}

		String hasFile = pRecord.getAttributeValue("format.hasfile");
		if (hasFile == null || Boolean.FALSE.toString().equals(hasFile)) {
			return Collections.emptyList();
		}

		// load all formats of the object
		Map<String, Set<String>> formatFileMapping = new HashMap<>();

		Set<String> attributeNames = pRecord.getAttributeNamesMatchingPrefix("format2");
		for (String attributeName : attributeNames) {
			Matcher formatFileNameMatcher = ERCrawlerConstants.SelectablePattern.FORMAT2_ARRAY_DOT_FILE_ARRAY_DOT_NAME_PATTERN.matcher(attributeName);
			if (formatFileNameMatcher.matches()) {
				String format = formatFileNameMatcher.group("mapKey");
				Set<String> formatFileNames = formatFileMapping.get(format);
				if (formatFileNames == null) {
					formatFileNames = new HashSet<>();
					formatFileMapping.put(format, formatFileNames);
				}
				formatFileNames.add(pRecord.getAttributeValue(attributeName));
			}
		}

		if (formatFileMapping.size() <= 0) {
			return Collections.emptyList();
		}

		List<Record> outFiles = new ArrayList<>();
		Builder builder = new Builder();

		// create one file per file in format
		for (Map.Entry<String, Set<String>> formatFileNames : formatFileMapping.entrySet()) {
			for (String fileName : formatFileNames.getValue()) {
				outFiles.add(makeFile(formatFileNames.getKey(), fileName, pRecord, builder, pDBDateTimeFormatter, pIndexDateTimeFormatter));
			}
		}

		return Collections.unmodifiableList(outFiles);
	}


	public static final List<Record> makeLinks(TenantDatabaseContext pDatabaseContext, SelectableSet pLinkSelectableSet, Record pOwnerRecord) throws Exception {
		if (pOwnerRecord.getKind() != RecordKind.BUSINESS_OBJECT && pOwnerRecord.getKind() != RecordKind.CONNECTION) {
			return Collections.emptyList();
		}

		Set<String> linkIds = RecordHelper.getDependentLinkIds(pOwnerRecord);
		if (linkIds == null || linkIds.size() <= 0) {
			return Collections.emptyList();
		}

		return makeLinks(pDatabaseContext, pLinkSelectableSet,
			pOwnerRecord.getAttributeValue("physicalid"), linkIds, Optional.ofNullable(pOwnerRecord.getAttributeValue("_crawl_transaction_id")));
	}


	public static final List<Record> makeLinks(TenantDatabaseContext pDatabaseContext, SelectableSet pLinkSelectableSet, String pOwnerPhysicalId, Set<String> pLinksToCheckFor, Optional<String> pCrawlTransactionId)
		throws Exception
	{
		if (pLinksToCheckFor.isEmpty()) {
			// no link to load
			return Collections.emptyList();
		}

		if (pLinkSelectableSet.getRecordKind() != RecordKind.LINK) {
			throw new IllegalArgumentException(new StringBuilder().append("Invalid selectable set kind '").append(pLinkSelectableSet.getRecordKind()).append("'").toString());
		}

		// output format
		String outFormat = pDatabaseContext.getDatabaseDateFormat().toPattern();
		Builder builder = new Builder(DateTimeFormatter.ofPattern(outFormat), ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER);

		List<String> mqlParams = Arrays.asList(
			"*",
			new StringBuilder(128).append("owner.").append("physicalid").append(" == '").append(pOwnerPhysicalId).append('\'').toString()
		);

		// load all links where current business object is owner
		List<Map<String, String>> linkSelectData = pDatabaseContext.execMQLCommand("query link type '$1' where '$2'", mqlParams, pLinkSelectableSet.getSelectablesAsStringList());

		// build internal link records
		List<Record> outResult = new ArrayList<>();

		for (Map<String, String> linkData : linkSelectData) {
			String linkId = linkData.get("id");
			if (linkId == null || !pLinksToCheckFor.contains(linkId)) {
				continue;
			}

			outResult.add(makeLink(builder, linkData, pCrawlTransactionId));
		}

		return Collections.unmodifiableList(outResult);
	}


	public static final List<Record> makeInterfaces(Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) throws Exception {
		if (pRecord.getKind() != RecordKind.BUSINESS_OBJECT && pRecord.getKind() != RecordKind.CONNECTION && pRecord.getKind() != RecordKind.PATH) {
			return Collections.emptyList();
		}

		List<String> interfaceIds = pRecord.getAttributeValues("interface.id");
		List<String> interfaceNames = pRecord.getAttributeValues("interface.name");
		Map<String, Set<String>> attributesByInterfaceName = getAttributeFullyQualifiedNamesPerInterface(pRecord);

		if (interfaceNames == null || interfaceNames.isEmpty()) {
			return Collections.emptyList();
		}

		List<Record> outInterfaces = new ArrayList<>(interfaceNames.size());
		Builder builder = new Builder(pDBDateTimeFormatter, pIndexDateTimeFormatter);

		for (int i = 0; i < interfaceNames.size(); i++) {
			String ifcName = interfaceNames.get(i);
			outInterfaces.add(makeInterface(ifcName,
				interfaceIds.get(i),
				attributesByInterfaceName.get(ifcName), pRecord, builder));
		}

		return Collections.unmodifiableList(outInterfaces);
	}


	public static final List<Record> makePaths(TenantDatabaseContext pDatabaseContext, SelectableSet pPathSelectableSet, Record pOwnerRecord) throws Exception {
		Set<String> pathIds = RecordHelper.getDependentPathIds(pOwnerRecord);
		if (pathIds == null || pathIds.size() <= 0) {
			return Collections.emptyList();
		}

		return makePaths(pDatabaseContext, pPathSelectableSet, pathIds, Optional.ofNullable(pOwnerRecord.getAttributeValue("_crawl_transaction_id")));
	}


	public static final List<Record> makeSearchIndexConfigs(TenantDatabaseContext pDatabaseContext, Set<String> pIds, Optional<String> pCrawlTransactionId)  throws Exception {
		if (pIds.isEmpty()) {
			// no config to load
			return Collections.emptyList();
		}

		// output format
		String outFormat = pDatabaseContext.getDatabaseDateFormat().toPattern();
		Builder lBuilder = new Builder(DateTimeFormatter.ofPattern(outFormat), ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER);

		// measure loading duration
		Instant instantBeforeExecute = Instant.now();

		List<Record> outConfigs = new ArrayList<>();
		for (String id : pIds) {
			outConfigs.add(makeSearchIndexConfig(pDatabaseContext, lBuilder, id, pCrawlTransactionId));
		}

		// is loading this long?
		Duration lDuration = Duration.between(instantBeforeExecute, Instant.now());
		if (lDuration.getSeconds() > 30l) {
			LOGGER.warn("Loading of searchindex configs took '{}' [ids='{}']", Strings.nanosecondsToString(lDuration.toNanos()), pIds.stream().collect(Collectors.joining(",")));
		}

		return Collections.unmodifiableList(outConfigs);
	}


	private static final Record makeSearchIndexConfig( TenantDatabaseContext pDatabaseContext,
													   Builder pBuilder,
													   String pId,
													   Optional<String> pCrawlTransactionId) throws Exception
	{
		if (ERCrawlerConstants.Crawler.SearchIndexConfig.contains(pId)) {
			String lValue = pDatabaseContext.runMQLCommandWithoutHistory("print system $1 select $2 dump", pId, "value");

			List<String> lKeys = new ArrayList<>();
			List<String> lValues = new ArrayList<>();

			lKeys.add("type");
			lValues.add(RecordKind.SEARCHINDEX_CONFIG.getERDataModelClassName());

			lKeys.add("id");
			lValues.add(pId);

			lKeys.add("value");
			lValues.add(lValue);

			// build
			pBuilder.withKeyValues(lKeys, lValues);
			Record lConfigRecord = pBuilder.build(RecordKind.SEARCHINDEX_CONFIG, pCrawlTransactionId);
			pBuilder.recycle();

			return lConfigRecord;
		}
		else {
			throw new UnsupportedOperationException("Unsupported searchindex config id '" + pId + "'");
		}
	}


	public static final List<Record> makePaths(TenantDatabaseContext pDatabaseContext, SelectableSet pPathSelectableSet, Set<String> pPathIds, Optional<String> pCrawlTransactionId)
		throws Exception
	{
		if (pPathIds.isEmpty()) {
			// no path to load
			return Collections.emptyList();
		}

		if (pPathSelectableSet.getRecordKind() != RecordKind.PATH) {
			throw new IllegalArgumentException(new StringBuilder().append("Invalid selectable set kind '").append(pPathSelectableSet.getRecordKind()).append("'").toString());
		}

		// output format
		String outFormat = pDatabaseContext.getDatabaseDateFormat().toPattern();
		Builder builder = new Builder(DateTimeFormatter.ofPattern(outFormat), ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER);

		// measure loading duration
		Instant instantBeforeExecute = Instant.now();

		// execute
		PathWithSelectList pathSelectData = Path.getSelectPathData(pDatabaseContext.getDatabaseContext(), pPathIds.toArray(new String[pPathIds.size()]), pPathSelectableSet.getSelectablesAsStringList());

		// is loading this long?
		Duration lDuration = Duration.between(instantBeforeExecute, Instant.now());
		if (lDuration.getSeconds() > 30l) {
			LOGGER.warn("Loading of '{}' paths took '{}' [ids='{}']", pPathIds.size(), Strings.nanosecondsToString(lDuration.toNanos()),
				pPathIds.stream().collect(Collectors.joining(",")));
		}

		List<Record> outPaths = new ArrayList<>();
		for (PathWithSelect pathData : pathSelectData) {
			outPaths.add(makePath(builder, pathData, pCrawlTransactionId));
		}

		return Collections.unmodifiableList(outPaths);
	}


	public static final List<Record> makePolicyStates(Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter, boolean pFetchUserAccesses) throws Exception {
		if (pRecord.getKind() != RecordKind.POLICY) {
			return Collections.emptyList();
		}

		String isAllState = pRecord.getAttributeValue("allstate.name");
		boolean isAllStatePresent = isAllState != null && !isAllState.isEmpty();

		Set<String> stateNames = new HashSet<>();

		Set<String> stateAttributes = pRecord.getAttributeNamesMatchingPattern("state", ERCrawlerConstants.SelectablePattern.STATE_ARRAY_DOT_NAME_PATTERN);
		for (String state : stateAttributes) {
			stateNames.add(pRecord.getAttributeValue(state));
		}

		if (stateNames.isEmpty() && !isAllStatePresent) {
			return Collections.emptyList();
		}

		Builder builder = new Builder(pDBDateTimeFormatter, pIndexDateTimeFormatter);
		List<Record> outPolicyStateRecords = new ArrayList<>();

		// build allstate if present
		if (isAllStatePresent) {
			outPolicyStateRecords.addAll(makePolicyStates(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter, pFetchUserAccesses, builder, "allstate."));
		}

		// build states if any
		for (String stateName : stateNames) {
			outPolicyStateRecords.addAll(makePolicyStates(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter, pFetchUserAccesses, builder, new StringBuilder("state").append('[')
				.append(stateName)
				.append("].").toString()));
		}

		return Collections.unmodifiableList(outPolicyStateRecords);
	}


	public static final List<Record> makePolicyStateUserAccesses(Record pPolicyRecord, Record pPolicyStateRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter)
		throws Exception
	{
		if (pPolicyStateRecord.getKind() != RecordKind.POLICY_STATE) {
			return Collections.emptyList();
		}

		// get user names that we need to pull accesses for
		Set<String> userNames = new HashSet<>();
		for (String userAttributeValue : pPolicyStateRecord.getAttributeValues("user")) {
			int prefixCharPosition = userAttributeValue.indexOf('|');
			String userName = prefixCharPosition > 0 ? userAttributeValue.substring(0, prefixCharPosition) : userAttributeValue;
			userNames.add(userName);
		}
		if (userNames.isEmpty()) {
			return Collections.emptyList();
		}

		String policyName = pPolicyRecord.getAttributeValue("name");
		String policyStateName = pPolicyStateRecord.getAttributeValue("name");
		String crawlTransactionId = pPolicyStateRecord.getAttributeValue("_crawl_transaction_id");
		LOGGER.trace("Loading policy '{}' state '{}' user accesses ({}): '{}'", policyName, policyStateName, userNames.size(), userNames);

		List<Record> outUserAccesses = new ArrayList<>();
		Builder builder = new Builder(pDBDateTimeFormatter, pIndexDateTimeFormatter);

		// look for all accesses in state
		for (String userName : userNames) {
			// build prefix
			StringBuilder prefixBuilder = new StringBuilder();
			prefixBuilder.append("user[").append(userName).append("].");
			String userPrefix = prefixBuilder.toString();

			// one record per access key, at least one
			List<String> accessKeys = new ArrayList<>(pPolicyStateRecord.getAttributeValues(new StringBuilder(userPrefix).append("key").toString()));
			if (accessKeys.isEmpty()) {
				accessKeys.add("");
			}

			for (int accessRecordIndex = 0; accessRecordIndex < accessKeys.size(); accessRecordIndex++) {
				List<String> keys = new ArrayList<>();
				List<String> values = new ArrayList<>();

				for (String userAttributeFullyQualifiedName : pPolicyStateRecord.getAttributeNamesMatchingPrefix(userPrefix)) {
					String userAttributeName = userAttributeFullyQualifiedName.substring(userPrefix.length());
					keys.add(userAttributeName);
					List<String> userAttributeValues = pPolicyStateRecord.getAttributeValues(userAttributeFullyQualifiedName);
					StringBuilder userAttributeValueSB = new StringBuilder();
					String userAttributeValue = userAttributeValues.get(accessRecordIndex);

					if (DATE_TIME_SELECTABLES.contains(userAttributeName) && !userAttributeValue.isEmpty()) {
						userAttributeValueSB.append(DateTimeHelper.formatLocalDateTimeValueToUTC(userAttributeValue, pDBDateTimeFormatter, pIndexDateTimeFormatter));
					} else {
						userAttributeValueSB.append(userAttributeValue);
					}

					values.add(userAttributeValueSB.toString());
				}

				// add non-user attributes
				String userAccessName = new StringBuilder(userName).append(accessKeys.get(accessRecordIndex).isEmpty() ? "" : '|' + accessKeys.get(accessRecordIndex)).toString();
				keys.add("name");
				values.add(userAccessName);
				keys.add("id");
				values.add(userAccessName);
				keys.add("type");
				values.add(RecordKind.POLICY_STATE_USER_ACCESS.getERDataModelClassName());
				keys.add("_owner_externalid");
				values.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(pPolicyStateRecord));

				builder.withKeyValues(keys, values);
				outUserAccesses.add(builder.build(RecordKind.POLICY_STATE_USER_ACCESS, crawlTransactionId));
				builder.recycle();
			}
		}

		return Collections.unmodifiableList(outUserAccesses);
	}


	/////////////////////////////////
	//////    private methods   /////
	/////////////////////////////////

	private static final void loadAttributesFromAttributePrefix(Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter, String pAttributePrefix, List<String> pOutKeys,
		List<String> pOutValues)
	{
		// retrieve all attributes from the prefix
		for (String attributeFullyQualifiedName : pRecord.getAttributeNamesMatchingPrefix(pAttributePrefix)) {
			String attributeName = attributeFullyQualifiedName.substring(pAttributePrefix.length());
			pOutKeys.add(attributeName);
			List<String> attributeValues = pRecord.getAttributeValues(attributeFullyQualifiedName);

			// build one big string using internal multi values separator
			StringBuilder bigString = new StringBuilder();

			for (int i = 0; i < attributeValues.size(); i++) {
				String attributeValue = attributeValues.get(i);
				if (i > 0) {
					bigString.append("\u0007");
				}
				if (pDBDateTimeFormatter != null && DATE_TIME_SELECTABLES.contains(attributeName) && !attributeValue.isEmpty()) {
					bigString.append(DateTimeHelper.formatLocalDateTimeValueToUTC(attributeValue, pDBDateTimeFormatter, pIndexDateTimeFormatter));
				} else {
					bigString.append(attributeValue);
				}
			}

			pOutValues.add(bigString.toString());
		}
	}
	

	private static final Record makeFile(String pFormat, String pFile, Record pRecord, Builder pBuilder, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) {
		List<String> keys = new ArrayList<>();
		List<String> values = new ArrayList<>();

		String fileId = null;
		String filesPrefix = new StringBuilder(256).append("format2").append('[').append(pFormat).append("].").append("file").append('[').append(pFile).append("].").toString();

		for (String fileAttributeFullyQualifiedName : pRecord.getAttributeNamesMatchingPrefix(filesPrefix)) {
			String attributeName = fileAttributeFullyQualifiedName.substring(filesPrefix.length());
			if (fileAttributeFullyQualifiedName.length() > filesPrefix.length()) {
				keys.add(attributeName);
				String attributeValue = pRecord.getAttributeValue(fileAttributeFullyQualifiedName);

				// last sync and last access are the only date time values
				if (pDBDateTimeFormatter != null && !attributeValue.isEmpty()
					&& (ERCrawlerConstants.SelectablePattern.LASTSYNC_ARRAY_PATTERN.matcher(attributeName).matches() ||
					ERCrawlerConstants.SelectablePattern.LASTACCESS_ARRAY_PATTERN.matcher(attributeName).matches()))
				{
					values.add(DateTimeHelper.formatLocalDateTimeValueToUTC(attributeValue, pDBDateTimeFormatter, pIndexDateTimeFormatter));
				} else {
					values.add(attributeValue);
				}

				if ("fileid".equals(attributeName)) {
					fileId = attributeValue;
				}
			}
		}

		// add format ID
		String formatId = pRecord.getAttributeValue(new StringBuilder(64).append("format2")
			.append('[').append(pFormat).append("].")
			.append("format").append('[').append(pFormat).append("].")
			.append("id")
			.toString());
		if (formatId != null && formatId.length() > 0) {
			keys.add("format.id");
			values.add(formatId);
		}

		if (fileId != null) {
			keys.add("id");
			values.add(fileId);
		}
		keys.add("type");
		values.add(RecordKind.FILE.getERDataModelClassName());
		keys.add("_owner_externalid");
		values.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(pRecord));

		pBuilder.withKeyValues(keys, values);
		Record outRecord = pBuilder.build(RecordKind.FILE, pRecord.getAttributeValue("_crawl_transaction_id"));
		pBuilder.recycle();

		return outRecord;
	}


	private static final Record makeBranchIteration(String pIteration, Record pRecord, Builder pBuilder, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) {
		List<String> keys = new ArrayList<>();
		List<String> values = new ArrayList<>();

		String iterationsPrefix = new StringBuilder(64).append("iteration").append('[').append(pIteration).append("].").toString();

		for (String iterationAttributeFullyQualifiedName : pRecord.getAttributeNamesMatchingPrefix(iterationsPrefix)) {
			String attributeName = iterationAttributeFullyQualifiedName.substring(iterationsPrefix.length());
			if (iterationAttributeFullyQualifiedName.length() > iterationsPrefix.length()) {
				keys.add(attributeName);
				String attributeValue = pRecord.getAttributeValue(iterationAttributeFullyQualifiedName);
				if (pDBDateTimeFormatter != null && DATE_TIME_SELECTABLES.contains(attributeName) && !attributeValue.isEmpty()) {
					values.add(DateTimeHelper.formatLocalDateTimeValueToUTC(attributeValue, pDBDateTimeFormatter, pIndexDateTimeFormatter));
				} else {
					values.add(attributeValue);
				}
			}
		}

		keys.add("type");
		values.add(RecordKind.BRANCH_ITERATION.getERDataModelClassName());
		keys.add("_owner_externalid");
		String branchExternalId = com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(pRecord);
		values.add(branchExternalId);
		keys.add("_iteration");
		values.add(pIteration);
		keys.add("id");
		values.add(com.ds.apollo.er.crawler.data.RecordHelper.createBranchIterationExternalId(branchExternalId, pIteration));

		pBuilder.withKeyValues(keys, values);
		Record outRecord = pBuilder.build(RecordKind.BRANCH_ITERATION, pRecord.getAttributeValue("_crawl_transaction_id"));
		pBuilder.recycle();

		return outRecord;
	}


	private static final Record makeUnit(String pUnit, Record pRecord, Builder pBuilder, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter) {
		List<String> keys = new ArrayList<>();
		List<String> values = new ArrayList<>();

		String unitPrefix = new StringBuilder(64).append("unit").append('[').append(pUnit).append("].").toString();

		for (String unitAttributeFullyQualifiedName : pRecord.getAttributeNamesMatchingPrefix(unitPrefix)) {
			String attributeName = unitAttributeFullyQualifiedName.substring(unitPrefix.length());
			if (unitAttributeFullyQualifiedName.length() > unitPrefix.length()) {
				keys.add(attributeName);
				String attributeValue = pRecord.getAttributeValue(unitAttributeFullyQualifiedName);
				if (pDBDateTimeFormatter != null && DATE_TIME_SELECTABLES.contains(attributeName) && !attributeValue.isEmpty()) {
					values.add(DateTimeHelper.formatLocalDateTimeValueToUTC(attributeValue, pDBDateTimeFormatter, pIndexDateTimeFormatter));
				} else {
					values.add(attributeValue);
				}
			}
		}

		// add type and owning dimension
		keys.add("type");
		values.add(RecordKind.UNIT.getERDataModelClassName());
		keys.add("_owner_externalid");
		values.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(pRecord));

		pBuilder.withKeyValues(keys, values);
		Record outRecord = pBuilder.build(RecordKind.UNIT, pRecord.getAttributeValue("_crawl_transaction_id"));
		pBuilder.recycle();

		return outRecord;
	}


	private static final Record makeProperty(String pPropertyName, Record pRecord, Builder pBuilder) {
		List<String> keys = new ArrayList<>();
		List<String> values = new ArrayList<>();

		// build value key
		String value = pRecord.getAttributeValue(new StringBuilder("property").append('[').append(pPropertyName).append("]").toString());
		if (value != null && !value.isEmpty()) {
			keys.add("value");
			values.add(value);
		}

		// build to ID key
		String toId = pRecord.getAttributeValue(new StringBuilder("property").append('[').append(pPropertyName).append("].")
			.append("to.").append("id").toString());
		if (toId != null && !toId.isEmpty()) {
			keys.add("to.id");
			values.add(toId);
		}

		keys.add("type");
		values.add(RecordKind.PROPERTY.getERDataModelClassName());
		keys.add("id");
		values.add(pPropertyName);
		keys.add("name");
		values.add(pPropertyName);
		keys.add("_owner_externalid");
		values.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(pRecord));

		pBuilder.withKeyValues(keys, values);
		Record outRecord = pBuilder.build(RecordKind.PROPERTY, pRecord.getAttributeValue("_crawl_transaction_id"));
		pBuilder.recycle();

		return outRecord;
	}


	private static final Record makeInterface(String pInterfaceName, String pInterfaceId, Set<String> pAttributeNames, Record pRecord, Builder pBuilder) {
		List<String> keys = new ArrayList<>();
		List<String> values = new ArrayList<>();

		for (String attributeName : pAttributeNames) {
			String interfaceAttributePrefix = new StringBuilder(64).append("attribute").append('[').append(attributeName).append("]").toString();
			Set<String> interfaceAttributeDataSet = pRecord.getAttributeNamesMatchingPrefix(interfaceAttributePrefix);
			for (String iaName : interfaceAttributeDataSet) {
				keys.add(iaName);
				values.add(pRecord.getAttributeValue(iaName));
			}
		}

		// add interface id
		keys.add("type");
		values.add(pInterfaceName);
		keys.add("type.id");
		values.add(pInterfaceId);
		keys.add("id");
		values.add(pInterfaceId);
		keys.add("name");
		values.add(pInterfaceName);
		keys.add("_owner_externalid");
		values.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(pRecord));

		pBuilder.withKeyValues(keys, values);
		Record outRecord = pBuilder.build(RecordKind.INTERFACE, pRecord.getAttributeValue("_crawl_transaction_id"));
		pBuilder.recycle();

		return outRecord;
	}


	private static final Record makeLink(Builder pBuilder, Map<String, String> pSelectData, Optional<String> pCrawlTransactionId) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Loaded link select data: '{}'", pSelectData);
		}

		pBuilder.withKeyValues(pSelectData.entrySet());

		Record outRecord = pBuilder.build(RecordKind.LINK, pCrawlTransactionId);

		pBuilder.recycle();

		return outRecord;
	}


	private static final Record makePath(Builder pBuilder, PathWithSelect pSelectedIn, Optional<String> pCrawlTransactionId) {
		pBuilder.withKeyValues(pSelectedIn.getSelectKeys(), pSelectedIn.getSelectValues());

		Record outRecord = pBuilder.build(RecordKind.PATH, pCrawlTransactionId);

		pBuilder.recycle();

		return outRecord;
	}


	private static final List<Record> makePolicyStates(Record pRecord, DateTimeFormatter pDBDateTimeFormatter, DateTimeFormatter pIndexDateTimeFormatter, boolean pFetchUserAccesses,
		Builder pBuilder,
		String pStatePrefix) throws Exception
	{
		List<Record> outPolicyStateRecords = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		List<String> values = new ArrayList<>();

		loadAttributesFromAttributePrefix(pRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter, pStatePrefix, keys, values);

		// add record kind info
		keys.add("type");
		values.add(RecordKind.POLICY_STATE.getERDataModelClassName());
		keys.add("_owner_externalid");
		values.add(com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(pRecord));

		pBuilder.withKeyValues(keys, values);
		Record policyStateRecord = pBuilder.build(RecordKind.POLICY_STATE, pRecord.getAttributeValue("_crawl_transaction_id"));
		pBuilder.recycle();

		outPolicyStateRecords.add(policyStateRecord);

		// build user accesses from the state
		if (pFetchUserAccesses) {
			outPolicyStateRecords.addAll(makePolicyStateUserAccesses(pRecord, policyStateRecord, pDBDateTimeFormatter, pIndexDateTimeFormatter));
		}

		return outPolicyStateRecords;
	}


	private static final Map<String, Set<String>> getAttributeFullyQualifiedNamesPerInterface(Record pRecord) {
		RecordKind recordKind = pRecord.getKind();
		// check it is an input record kind
		if (recordKind != RecordKind.BUSINESS_OBJECT && recordKind != RecordKind.CONNECTION && recordKind != RecordKind.PATH) {
			throw new UnsupportedOperationException(recordKind.toString());
		}

		Map<String, Set<String>> outAttributeFullyQualifiedNamesPerInterface = new HashMap<>();
		List<String> interfaceNames = pRecord.getAttributeValues("interface.name");

		// fill the empty sets for all of the interfaces -> interfaces without attributes still need to be created in database
		for (String ifcName : interfaceNames) {
			outAttributeFullyQualifiedNamesPerInterface.put(ifcName, new HashSet<>());
		}

		Set<String> interfaceAttributeAttributeNames = pRecord.getAttributeNamesMatchingPrefix("interface.attribute");
		for (String interfaceAttributeAttributeName : interfaceAttributeAttributeNames) {
			Matcher lInterfaceDotAttribtueDotNameMatcher = ERCrawlerConstants.SelectablePattern.INTERFACE_DOT_ATTRIBUTE_DOT_NAME_PATTERN.matcher(interfaceAttributeAttributeName);
			if (lInterfaceDotAttribtueDotNameMatcher.matches()) {
				String attributeIndex = lInterfaceDotAttribtueDotNameMatcher.group("mapKey");
				if (attributeIndex == null || attributeIndex.isEmpty()) {
					// bad attributeIndex
					continue;
				}

				// retrieve the interfaces the attribute is reported on
				Set<String> outInterfaceNamesToReportAttributeOn = new HashSet<>();
				List<String> directInterfaceNames = pRecord.getAttributeValues(new StringBuilder(64).append("interface.attribute").append('[').append(attributeIndex).append("].")
					.append("interface").toString());
				if (directInterfaceNames != null) {
					for (String directInterfaceName : directInterfaceNames) {
						// direct interface
						outInterfaceNamesToReportAttributeOn.add(directInterfaceName);
						// derivative
						List<String> derivativeNames = pRecord.getAttributeValues(new StringBuilder(128).append("interface.attribute").append('[').append(attributeIndex).append("].")
							.append("interface").append('[')
							.append(directInterfaceName)
							.append("].").append("derivative").toString());
						if (derivativeNames != null) {
							outInterfaceNamesToReportAttributeOn.addAll(derivativeNames);
						}
					}
				}

				// build attribute names -> can be many..
				List<String> attribtueOwnerNames = pRecord.getAttributeValues(new StringBuilder(64).append("interface.attribute").append('[').append(attributeIndex).append("].")
					.append("owner").toString());

				for (String interfaceName : outInterfaceNamesToReportAttributeOn) {
					Set<String> outAttributesForInterface = outAttributeFullyQualifiedNamesPerInterface.compute(interfaceName, (k, v) -> {
						if (v != null) {
							return v;
						}
						return new HashSet<>();
					});

					if (attribtueOwnerNames != null && attribtueOwnerNames.size() > 0) {
						// we have multiple owners at the same time
						for (String ownerName : attribtueOwnerNames) {
							if (ownerName.length() > 0) {
								// owner known -> owner name prefixes the attribute index
								outAttributesForInterface.add(new StringBuilder(ownerName).append('.').append(attributeIndex).toString());
							} else {
								// we have no owner -> attribute index only
								outAttributesForInterface.add(attributeIndex);
							}
						}
					} else {
						// we have no owner -> attribute index only
						outAttributesForInterface.add(attributeIndex);
					}
				}
			}
		}

		return outAttributeFullyQualifiedNamesPerInterface;
	}
}
