package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.util.DateTimeHelper;
import com.ds.apollo.er.crawler.util.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class RecordHistoryHelper {

	private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper(false);

	private static final String TEXT_INFO_KEY = "text";

	private static final String HISTORY_DOT_STATE_SELECTABLE_PREFIX = "state:";

	private static final String HISTORY_DOT_USER_SELECTABLE_PREFIX = "user:";

	private static final String HISTORY_DOT_TIME_SELECTABLE_PREFIX = "time:";

	private static final Pattern ADMIN_RECORD_HISTORY_PATTERN = Pattern.compile("^type:(.+)\\s+user:(.+)\\s+date:(.+)\\s+text:(.*)");

	private static final Pattern CONNECTION_RECORD_HISTORY_WITH_DESC_PATTERN = Pattern
			.compile("^(.+)\\s-\\suser\\s*:\\s(?:.*)\\s{2}time\\s*:\\s(?:.*?)\\s{2}(.*)");

	private static final Pattern CONNECTION_RECORD_HISTORY_WITHOUT_DESC_PATTERN = Pattern.compile("^(.+)\\s-\\suser\\s*:(?:.*)");

	public static final void createBusinessObjectHistoryKeyValues(Record.Builder recordBuilder) {
		List<String> eventSelectables = recordBuilder.getAttributeValues("history.event");
		if ((eventSelectables != null) && (eventSelectables.size() > 0)) {
			List<String> stateSelectables = recordBuilder.getAttributeValues("history.state");
			List<String> timeSelectables = recordBuilder.getAttributeValues("history.time");
			List<String> userSelectables = recordBuilder.getAttributeValues("history.user");
			List<String> descriptionSelectables = recordBuilder.getAttributeValues("history.description");

			List<String> events = new ArrayList<>();
			List<String> states = new ArrayList<>();
			List<String> users = new ArrayList<>();
			List<String> times = new ArrayList<>();
			List<String> infos = new ArrayList<>();

			for (int eventSelectableIndex = 0; eventSelectableIndex < eventSelectables.size(); eventSelectableIndex++) {
				Map<String, String> keyValues = new HashMap<>();

				String eventSelectable = eventSelectables.get(eventSelectableIndex);
				String stateSelectable = getHistoryPrefixedAttributeValue(stateSelectables, eventSelectableIndex, HISTORY_DOT_STATE_SELECTABLE_PREFIX);
				String timeSelectable = getHistoryPrefixedAttributeValue(timeSelectables, eventSelectableIndex, HISTORY_DOT_TIME_SELECTABLE_PREFIX);
				String userSelectable = getHistoryPrefixedAttributeValue(userSelectables, eventSelectableIndex, HISTORY_DOT_USER_SELECTABLE_PREFIX);
				String descriptionSelectable = getHistoryAttributeValueOrEmptyString(descriptionSelectables, eventSelectableIndex);

				// Custom events are enclosed in parentheses
				if (eventSelectable.indexOf('(') == 0) {
					RecordHistoryDescriptionKeyValuesHelper.createHistoryCustomKeyValues(descriptionSelectable, keyValues);
				}
				else {
					if (eventSelectable.equals("create")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryCreateKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("revoke")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryRevokeKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("grant")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryGrantKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("reserve")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryReserveKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("unreserve")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryUnreserveKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("change name")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryChangeNameKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("change policy")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryChangePolicyKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("change vault")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryChangeVaultKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("change type")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryChangeTypeKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("change owner")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryChangeOwnerKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("change organization")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryChangeOrganizationKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("change project")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryChangeProjectKeyValues(descriptionSelectable, keyValues);
					}
					else if ("modify".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryModifyKeyValues(descriptionSelectable, keyValues);
					}
					else if ("connect".equals(eventSelectable)
							|| "disconnect".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryConnectDisconnectKeyValues(descriptionSelectable, keyValues);
					}
					else if ("ignore".equals(eventSelectable)
							|| "reject".equals(eventSelectable)
							|| "approve".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryApproveRejectIgnoreSignatureKeyValues(descriptionSelectable, keyValues);
					}
					else if ("add access".equals(eventSelectable)
							|| "remove access".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryAccessKeyValues(descriptionSelectable, keyValues);
					}
					else if ("add interface".equals(eventSelectable)
							|| "remove interface".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryInterfaceKeyValues(descriptionSelectable, keyValues);
					}
					else if ("add ownership".equals(eventSelectable)
							|| "remove ownership".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryOwnershipKeyValues(descriptionSelectable, keyValues);
					}
					else if ("checkin".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryCheckinKeyValues(descriptionSelectable, keyValues);
					}
					else if ("checkout".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryCheckoutKeyValues(descriptionSelectable, keyValues);
					}
					else if ("remove file".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryRemoveFileKeyValues(descriptionSelectable, keyValues);
					}
					else if ("rename file".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryRenameFileKeyValues(descriptionSelectable, keyValues);
					}
					else if ("move file".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryMoveFileKeyValues(descriptionSelectable, keyValues);
					}
				}

				String timeUTCSelectable = DateTimeHelper.formatLocalDateTimeValueToUTC(timeSelectable, recordBuilder.inputDateTimeFormatter,
						recordBuilder.outputDateTimeFormatter);

				events.add(eventSelectable);
				users.add(userSelectable);
				states.add(stateSelectable);
				times.add(timeUTCSelectable);
				infos.add(serializeInfosToJSON(keyValues));
			}

			assert events.size() == users.size();
			assert events.size() == states.size();
			assert events.size() == times.size();
			assert events.size() == infos.size();

			// Multiple values are joined with the BEL character
			recordBuilder.withKeyValue("_history_event",
					events.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_state",
					states.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_user",
					users.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_time",
					times.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_info",
					infos.stream().collect(Collectors.joining("\u0007")));
		}
	}

	public static final void createConnectionHistoryKeyValues(Record.Builder recordBuilder) {
		List<String> historySelectables = recordBuilder.getAttributeValues("history");
		if ((historySelectables != null) && (historySelectables.size() > 0)) {
			List<String> timeSelectables = recordBuilder.getAttributeValues("history.time");
			List<String> userSelectables = recordBuilder.getAttributeValues("history.user");

			List<String> events = new ArrayList<>();
			List<String> users = new ArrayList<>();
			List<String> times = new ArrayList<>();
			List<String> infos = new ArrayList<>();

			for (int historySelectableIndex = 0; historySelectableIndex < historySelectables.size(); historySelectableIndex++) {
				String historySelectable = historySelectables.get(historySelectableIndex);

				String eventSelectable = "";
				String descriptionSelectable = null;
				Map<String, String> keyValues = new HashMap<>();

				Matcher withDescMatcher = CONNECTION_RECORD_HISTORY_WITH_DESC_PATTERN.matcher(historySelectable);
				if (withDescMatcher.matches() && withDescMatcher.groupCount() >= 2) {
					eventSelectable = withDescMatcher.group(1);
					descriptionSelectable = withDescMatcher.group(2);
				}
				else {
					Matcher withoutDescMatcher = CONNECTION_RECORD_HISTORY_WITHOUT_DESC_PATTERN.matcher(historySelectable);
					if (withoutDescMatcher.matches() && withoutDescMatcher.groupCount() >= 1) {
						eventSelectable = withoutDescMatcher.group(1);
					}
				}

				if (descriptionSelectable != null) {
					if (eventSelectable.indexOf('(') == 0) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryCustomKeyValues(descriptionSelectable, keyValues);
					}
					else if (eventSelectable.equals("create")) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryCreateKeyValues(descriptionSelectable, keyValues);
					}
					else if ("add access".equals(eventSelectable)
							|| "remove access".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryAccessKeyValues(descriptionSelectable, keyValues);
					}
					else if ("add interface".equals(eventSelectable)
							|| "remove interface".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryInterfaceKeyValues(descriptionSelectable, keyValues);
					}
					else if ("add ownership".equals(eventSelectable)
							|| "remove ownership".equals(eventSelectable)) {
						RecordHistoryDescriptionKeyValuesHelper.createHistoryOwnershipKeyValues(descriptionSelectable, keyValues);
					}
				}

				String timeSelectable = getHistoryPrefixedAttributeValue(timeSelectables, historySelectableIndex, HISTORY_DOT_TIME_SELECTABLE_PREFIX);
				String userSelectable = getHistoryPrefixedAttributeValue(userSelectables, historySelectableIndex, HISTORY_DOT_USER_SELECTABLE_PREFIX);

				String timeUTCSelectable = DateTimeHelper.formatLocalDateTimeValueToUTC(timeSelectable, recordBuilder.inputDateTimeFormatter,
						recordBuilder.outputDateTimeFormatter);

				events.add(eventSelectable);
				users.add(userSelectable);
				times.add(timeUTCSelectable);
				infos.add(serializeInfosToJSON(keyValues));
			}

			assert events.size() == users.size();
			assert events.size() == times.size();
			assert events.size() == infos.size();

			recordBuilder.withKeyValue("_history_event",
					events.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_user",
					users.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_time",
					times.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_info",
					infos.stream().collect(Collectors.joining("\u0007")));
		}
	}

	public static final void createAdminHistoryKeyValues(Record.Builder recordBuilder) {
		List<String> historySelectables = recordBuilder.getAttributeValues("history");
		if ((historySelectables != null) && (historySelectables.size() > 0)) {
			List<String> events = new ArrayList<>();
			List<String> users = new ArrayList<>();
			List<String> times = new ArrayList<>();
			List<String> infos = new ArrayList<>();

			for (String historySelectable : historySelectables) {
				Matcher historyMatcher = ADMIN_RECORD_HISTORY_PATTERN.matcher(historySelectable);
				if (historyMatcher.matches() && historyMatcher.groupCount() >= 3) {
					String eventSelectable = historyMatcher.group(1);
					String userSelectable = historyMatcher.group(2);
					String timeSelectable = historyMatcher.group(3);

					Map<String, String> keyValues = new HashMap<>();
					if (historyMatcher.groupCount() >= 4) {
						keyValues.put(TEXT_INFO_KEY, historyMatcher.group(4));
					}
					else {
						keyValues.put(TEXT_INFO_KEY, "");
					}

					String timeUTCSelectable = DateTimeHelper.formatLocalDateTimeValueToUTC(timeSelectable, recordBuilder.inputDateTimeFormatter,
							recordBuilder.outputDateTimeFormatter);

					events.add(eventSelectable);
					users.add(userSelectable);
					times.add(timeUTCSelectable);
					infos.add(serializeInfosToJSON(keyValues));
				}
			}

			assert events.size() == users.size();
			assert events.size() == times.size();
			assert events.size() == infos.size();

			recordBuilder.withKeyValue("_history_event",
					events.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_user",
					users.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_time",
					times.stream().collect(Collectors.joining("\u0007")));
			recordBuilder.withKeyValue("_history_info",
					infos.stream().collect(Collectors.joining("\u0007")));
		}
	}

	private static final String getHistoryAttributeValueOrEmptyString(List<String> selectables, int index) {
		if ((selectables != null) && (selectables.size() > index)) {
			String selectableOrNull = selectables.get(index);
			return (selectableOrNull != null) ? selectableOrNull : "";
		}
		return "";
	}

	private static final String getHistoryPrefixedAttributeValue(List<String> selectables, int index, String prefix) {
		if ((selectables != null) && (selectables.size() > index)) {
			String selectable = selectables.get(index);
			if ((selectable != null) && (selectable.length() > prefix.length())) {
				selectable = selectable.substring(prefix.length()).trim();
			}
			return selectable;
		}
		return null;
	}

	private static final String serializeInfosToJSON(Map<String, String> keyValues) {
		try {
			String infoJSON = JSON_OBJECT_MAPPER.serialize(keyValues);
			return (infoJSON != null) ? infoJSON : "";
		}
		catch (IOException ioe) {
			throw new RuntimeException("An error happened while serializing infos to JSON: '" + ioe.getMessage() + "'", ioe);
		}
	}

	private RecordHistoryHelper() {
	}
}
