/*
 * Parses the free-text description of a revision-history entry into key/value pairs. Each public
 * method handles one kind of history action and matches its compiled pattern against the whole
 * description with matches(). On success it puts the captured groups into the caller's map under
 * fixed keys. On no match it returns without touching the map. The methods share only immutable
 * static patterns, so they need no call order. The caller picks the method that fits the action,
 * and keys already in the map, such as "was" or "file", are overwritten.
 */
package com.ds.apollo.er.crawler.data;

import static java.util.regex.Pattern.compile;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a merely stateless helper class with all the logic to read the revision history
 * descriptions of a {@link Record}.
 * 
 *
 */
class RecordHistoryDescriptionKeyValuesHelper {

	//
	// PATTERNS FOR HISTORY DESCRIPTION PARSING
	//

	private static final Pattern HISTORY_CREATE_PATTERN = compile("^\\s*((?:major)?(revisioned|copied) from):\\s(.*?)");

	/**
	 * Group 1 is the format. With a "  replaces: " part, groups 2 and 3 hold the file and the
	 * replaced file and group 4 is null. Without it, only group 4 holds the file. Example:
	 * "format: generic  file: a.txt  replaces: b.txt" gives generic, a.txt, b.txt.
	 */
	private static final Pattern HISTORY_CHECKIN_PATTERN = compile("^\\s*format:\\s(.*)\\s{2}file:\\s"
			+ "(?:(.*)\\s{2}replaces:\\s(.*)|(.*))"); // 4 groups

	/**
	 * Because matches() is used, the description must end in at least two whitespace characters.
	 * Any trailing whitespace beyond the last two stays inside the file group.
	 */
	private static final Pattern HISTORY_CHECKOUT_PATTERN = compile("^\\s*format:\\s(.*)\\s{2}file:\\s(.*)\\s{2}"); // 2

	private static final Pattern HISTORY_REMOVE_FILE_PATTERN = compile("^\\s*format:\\s(.*)\\s{2}file:\\s(.*)"); // 2

	/**
	 * Only single whitespace separates the old name from "to file:". For example, "format: generic
	 * file: a.txt to file: b.txt" gives file "a.txt" and to file "b.txt".
	 */
	private static final Pattern HISTORY_RENAME_FILE_PATTERN = compile("^\\s*format:\\s"
			+ "(.*)\\s{2}file:\\s(.*)\\sto\\sfile:\\s(.*)"); // 3

	/**
	 * Unlike most patterns here, the move patterns separate fields with a single whitespace
	 * character. Group 4 is the previous format, which the method stores under "from format".
	 */
	private static final Pattern HISTORY_MOVE_FILE_FROM_PATTERN = compile("^\\s*"
			+ "format:\\s(.*)\\sfile:\\s(.*)\\sfrom bus:\\s(.*)\\sformat:\\s(.*)"); // 4

	private static final Pattern HISTORY_MOVE_FILE_TO_PATTERN = compile("^\\s*"
			+ "format:\\s(.*)\\sfile:\\s(.*)\\sto bus:\\s(.*)\\sfrom format:\\s(.*)"); // 4

	/**
	 * No whitespace is required after "grantee:", so group 1 may keep a leading space. That space
	 * is stored as captured.
	 */
	private static final Pattern HISTORY_GRANT_PATTERN = compile("^\\s*grantee:(.*)\\ssignature:\\s(.*)\\saccess:\\s"
			+ "(.*)"); // 3

	private static final Pattern HISTORY_REVOKE_PATTERN = compile("^\\s*grantor:\\s(.*)\\sgrantee:\\s(.*)"); // 2

	private static final Pattern HISTORY_RESERVED_PATTERN = compile("^\\s*reservedby:\\s(.+)\\s{2}was:\\s"
			+ "(.*)"); // 2

	private static final Pattern HISTORY_UNRESERVED_PATTERN = compile("^\\s*was:\\s(.+)"); // 1

	private static final Pattern HISTORY_INTERFACE_PATTERN = compile("^\\s*interface:\\s(.+)"); // 1

	private static final Pattern HISTORY_OWNERSHIP_PATTERN = compile("^\\s*ownership:\\s(.+)"); // 1

	/**
	 * The missing "^" makes no difference because callers use matches(). Group 1 is the first run
	 * of non-whitespace characters: "access: read,modify extra" yields "read,modify". The optional
	 * remainder in groups 2 and 3 is not read.
	 */
	private static final Pattern HISTORY_ACCESS_PATTERN = compile("\\s*access:\\s" // NOTE: this activity can vary
																					// immensely so lets just get the
																					// first part
			+ "([^\\s]+)(\\s+(.+))?"); // 3

	/**
	 * The lazy group 1 ends at the first "  comment: ". Everything after it, including any further
	 * "comment:" text, goes to group 2.
	 */
	private static final Pattern HISTORY_APPROVE_REJECT_IGNORE_SIGNATURE_PATTERN = compile("^\\s*signature:\\s"
			+ "(.*?)\\s{2}comment:\\s(.*)"); // 2

	/**
	 * Group 1 is greedy and the trailing \s* may match nothing, so any trailing whitespace stays
	 * in the captured comment.
	 */
	private static final Pattern HISTORY_CUSTOM_COMMENT_PATTERN = compile("^\\s*comment:\\s?(.+)\\s*"); // 1

	/**
	 * The lazy group 1 ends at the first " to " or " from ". For example, "Rel to Obj from X"
	 * gives relationship "Rel", direction "to" and target "Obj from X".
	 */
	private static final Pattern HISTORY_CONNECT_DISCONNECT_PATTERN = compile("^\\s*(.+?)\\s(to|from)\\s"
			+ "(.*)"); // 3

	private static final Pattern HISTORY_MODIFY_DESCRIPTION_PATTERN = compile("^\\s*description:\\s(.*)"); // 1

	/**
	 * The attribute name is lazy up to the first ": ", and the new value is greedy up to the last
	 * "  was: ". For example, "Weight: 5  was: 3" gives name "Weight", value "5" and was "3".
	 */
	private static final Pattern HISTORY_MODIFY_ATTRIBUTE_PATTERN = compile("^\\s*(.+?):\\s(.+)\\s{2}was:\\s"
			+ "(.*)"); // 3

	private static final Pattern HISTORY_CHANGE_NAME_PATTERN = compile("^\\s*name:\\s"
			+ "(.+)\\s{2}was:\\s(.+)\\s{2}revision:\\s(.*)"); // 3

	private static final Pattern HISTORY_CHANGE_POLICY_PATTERN = compile("^\\s*policy:\\s(.+)\\s{2}was:\\s(.*)"); // 2

	private static final Pattern HISTORY_CHANGE_TYPE_PATTERN = compile("^\\s*type:\\s(.+)\\s{2}was:\\s(.*)"); // 2

	private static final Pattern HISTORY_CHANGE_VAULT_PATTERN = compile("^\\s*vault:\\s(.+)\\s{2}was:\\s(.*)"); // 2

	private static final Pattern HISTORY_CHANGE_OWNER_PATTERN = compile("^\\s*owner:\\s(.+)\\s{2}was:\\s(.*)"); // 2

	private static final Pattern HISTORY_CHANGE_ORGANIZATION_PATTERN = compile("^\\s*organization:\\s"
			+ "(.+)\\s{2}was:\\s(.*)"); // 2

	private static final Pattern HISTORY_CHANGE_PROJECT_PATTERN = compile("^\\s*project:\\s(.+)\\s{2}was:\\s"
			+ "(.*)"); // 2

	//
	// METHODS FOR HISTORY DESCRIPTION PARSING
	//

	public static final void createHistoryCheckinKeyValues(String description, Map<String, String> keyValues) {
		// groupCount() is the number of groups the pattern defines, not how many took part in the
		// match. Groups that did not take part are detected by the null checks further down.
		Matcher checkinMatcher = HISTORY_CHECKIN_PATTERN.matcher(description);
		if (!checkinMatcher.matches())
			return;
		if (checkinMatcher.groupCount() < 4)
			return;
		String format = checkinMatcher.group(1);
		if (format != null && !Strings.isBlank(format)) {
			keyValues.put("format", format);
		}
		// NOTE: we either have replacing file, original file or new file
		String plainFile = checkinMatcher.group(4);
		if (plainFile != null) {
			if (!Strings.isBlank(plainFile)) {
				keyValues.put("file", plainFile);
			}
		} else {
			// Reached only when the replacing alternative matched, so groups 2 and 3 come from the
			// same branch.
			String file = checkinMatcher.group(2);
			if (file != null && !Strings.isBlank(file)) {
				keyValues.put("file", file);
			}
			String replacingFile = checkinMatcher.group(3);
			if (replacingFile != null && !Strings.isBlank(replacingFile)) {
				keyValues.put("replaces", replacingFile);
			}
		}
	}

	public static final void createHistoryCheckoutKeyValues(String description, Map<String, String> keyValues) {
		Matcher checkoutMatcher = HISTORY_CHECKOUT_PATTERN.matcher(description);
		if (!checkoutMatcher.matches())
			return;
		if (checkoutMatcher.groupCount() < 2)
			return;
		String format = checkoutMatcher.group(1);
		if (format != null && !Strings.isBlank(format)) {
			keyValues.put("format", format);
		}
		// Any extra trailing whitespace kept by the pattern is stored as part of the file name.
		String file = checkoutMatcher.group(2);
		if (file != null && !Strings.isBlank(file)) {
			keyValues.put("file", file);
		}
	}

	public static final void createHistoryRemoveFileKeyValues(String description, Map<String, String> keyValues) {
		Matcher removeFileMatcher = HISTORY_REMOVE_FILE_PATTERN.matcher(description);
		if (!removeFileMatcher.matches())
			return;
		if (removeFileMatcher.groupCount() < 2)
			return;
		String format = removeFileMatcher.group(1);
		if (format != null && !Strings.isBlank(format)) {
			keyValues.put("format", format);
		}
		String file = removeFileMatcher.group(2);
		if (file != null && !Strings.isBlank(file)) {
			keyValues.put("file", file);
		}
	}

	public static final void createHistoryRenameFileKeyValues(String description, Map<String, String> keyValues) {
		Matcher renameFileMatcher = HISTORY_RENAME_FILE_PATTERN.matcher(description);
		if (!renameFileMatcher.matches())
			return;
		if (renameFileMatcher.groupCount() < 3)
			return;
		String format = renameFileMatcher.group(1);
		if (format != null && !Strings.isBlank(format)) {
			keyValues.put("format", format);
		}
		String file = renameFileMatcher.group(2);
		if (file != null && !Strings.isBlank(file)) {
			keyValues.put("file", file);
		}
		// Stored under the key "to file", with the space in it.
		String toFile = renameFileMatcher.group(3);
		if (toFile != null && !Strings.isBlank(toFile)) {
			keyValues.put("to file", toFile);
		}
	}

	// Tries the "from bus" form first, then the "to bus" form
	public static final void createHistoryMoveFileKeyValues(String description, Map<String, String> keyValues) {
		Matcher moveFileMatcher = HISTORY_MOVE_FILE_FROM_PATTERN.matcher(description);
		if (moveFileMatcher.matches() && moveFileMatcher.groupCount() >= 4) {
			String format = moveFileMatcher.group(1);
			if (format != null && !Strings.isBlank(format)) {
				keyValues.put("format", format);
			}
			String file = moveFileMatcher.group(2);
			if (file != null && !Strings.isBlank(file)) {
				keyValues.put("file", file);
			}
			String fromBus = moveFileMatcher.group(3);
			if (fromBus != null && !Strings.isBlank(fromBus)) {
				keyValues.put("from bus", fromBus);
			}
			String fromFormat = moveFileMatcher.group(4);
			if (fromFormat != null && !Strings.isBlank(fromFormat)) {
				keyValues.put("from format", fromFormat);
			}
		} else {
			// The from-bus attempt puts nothing unless it matched, so the map is still unchanged
			// when this second form is tried. If neither form matches, the method returns with no
			// keys added.
			moveFileMatcher = HISTORY_MOVE_FILE_TO_PATTERN.matcher(description);
			if (!moveFileMatcher.matches())
				return;
			if (moveFileMatcher.groupCount() < 4)
				return;
			String format = moveFileMatcher.group(1);
			if (format != null && !Strings.isBlank(format)) {
				keyValues.put("format", format);
			}
			String file = moveFileMatcher.group(2);
			if (file != null && !Strings.isBlank(file)) {
				keyValues.put("file", file);
			}
			String toBus = moveFileMatcher.group(3);
			if (toBus != null && !Strings.isBlank(toBus)) {
				keyValues.put("to bus", toBus);
			}
			String fromFormat = moveFileMatcher.group(4);
			if (fromFormat != null && !Strings.isBlank(fromFormat)) {
				keyValues.put("from format", fromFormat);
			}
		}
	}

	public static final void createHistoryCreateKeyValues(String description, Map<String, String> keyValues) {
		Matcher objectHistoryMatcher = HISTORY_CREATE_PATTERN.matcher(description);
		if (!objectHistoryMatcher.matches())
			return;
		if (objectHistoryMatcher.groupCount() < 3)
			return;
		// The lazy group 3 must still reach the end under matches(), so it holds the whole rest of
		// the description.
		String parentUri = objectHistoryMatcher.group(3);
		if (Strings.isBlank(parentUri)) {
			parentUri = "";
		}
		// The key is the matched phrase itself, for example "revisioned from" or "majorcopied
		// from", so callers must look up these exact phrases. A blank remainder is stored as "",
		// so on a match the key is always present.
		keyValues.put(objectHistoryMatcher.group(1), parentUri);
	}

	public static final void createHistoryRevokeKeyValues(String description, Map<String, String> keyValues) {
		Matcher revokeMatcher = HISTORY_REVOKE_PATTERN.matcher(description);
		if (!revokeMatcher.matches())
			return;
		if (revokeMatcher.groupCount() < 2)
			return;
		// Group 1 is lazy only by position: it is greedy up to the last " grantee:" in the text.
		String grantor = revokeMatcher.group(1);
		if (grantor != null && !Strings.isBlank(grantor)) {
			keyValues.put("grantor", grantor);
		}
		String grantee = revokeMatcher.group(2);
		if (grantee != null && !Strings.isBlank(grantee)) {
			keyValues.put("grantee", grantee);
		}
	}

	public static final void createHistoryGrantKeyValues(String description, Map<String, String> keyValues) {
		Matcher grantMatcher = HISTORY_GRANT_PATTERN.matcher(description);
		if (!grantMatcher.matches())
			return;
		if (grantMatcher.groupCount() < 3) {
			return;
		}
		String grantee = grantMatcher.group(1);
		if (grantee != null && !Strings.isBlank(grantee)) {
			keyValues.put("grantee", grantee);
		}
		String signature = grantMatcher.group(2);
		if (signature != null && !Strings.isBlank(signature)) {
			keyValues.put("signature", signature);
		}
		String access = grantMatcher.group(3);
		if (access != null && !Strings.isBlank(access)) {
			keyValues.put("access", access);
		}
	}

	public static final void createHistoryCustomKeyValues(String description, Map<String, String> keyValues) {
		Matcher customMatcher = HISTORY_CUSTOM_COMMENT_PATTERN.matcher(description);
		if (!customMatcher.matches())
			return;
		if (customMatcher.groupCount() < 1)
			return;
		String comment = customMatcher.group(1);
		// Unlike most methods here, "comment" is always put on a match, with "" for a blank
		// comment.
		if (Strings.isBlank(comment)) {
			comment = "";
		}
		keyValues.put("comment", comment);
	}

	public static final void createHistoryChangeNameKeyValues(String description, Map<String, String> keyValues) {
		Matcher nameMatcher = HISTORY_CHANGE_NAME_PATTERN.matcher(description);
		if (!nameMatcher.matches())
			return;
		if (nameMatcher.groupCount() < 3)
			return;
		// The name is put without a blank check, because (.+) guarantees at least one character
		// even when that character is whitespace.
		keyValues.put("name", nameMatcher.group(1));
		String was = nameMatcher.group(2);
		if (was != null && !Strings.isBlank(was)) {
			keyValues.put("was", was);
		}
		String revision = nameMatcher.group(3);
		if (revision != null && !Strings.isBlank(revision)) {
			keyValues.put("revision", revision);
		}
	}

	public static final void createHistoryReserveKeyValues(String description, Map<String, String> keyValues) {
		Matcher reserveMatcher = HISTORY_RESERVED_PATTERN.matcher(description);
		if (!reserveMatcher.matches())
			return;
		if (reserveMatcher.groupCount() < 2)
			return;
		// "reservedby" is always stored. The previous value from group 2 is stored under "was"
		// only when it is not blank.
		keyValues.put("reservedby", reserveMatcher.group(1));
		String parent = reserveMatcher.group(2);
		if (parent != null && !Strings.isBlank(parent)) {
			keyValues.put("was", parent);
		}
	}

	public static final void createHistoryInterfaceKeyValues(String description, Map<String, String> keyValues) {
		Matcher interfaceMatcher = HISTORY_INTERFACE_PATTERN.matcher(description);
		if (!interfaceMatcher.matches())
			return;
		if (interfaceMatcher.groupCount() < 1)
			return;
		// Stored without a blank check. (.+) keeps everything after "interface: ", including
		// trailing spaces.
		keyValues.put("interface", interfaceMatcher.group(1));
	}

	public static final void createHistoryOwnershipKeyValues(String description, Map<String, String> keyValues) {
		Matcher ownershipMatcher = HISTORY_OWNERSHIP_PATTERN.matcher(description);
		if (!ownershipMatcher.matches())
			return;
		if (ownershipMatcher.groupCount() < 1)
			return;
		// Like interface, "ownership" is always put once the pattern matches.
		keyValues.put("ownership", ownershipMatcher.group(1));
	}

	public static final void createHistoryAccessKeyValues(String description, Map<String, String> keyValues) {
		Matcher accessMatcher = HISTORY_ACCESS_PATTERN.matcher(description);
		if (!accessMatcher.matches())
			return;
		if (accessMatcher.groupCount() < 1)
			return;
		// Only the first access token is kept. Any further text in the description is dropped.
		keyValues.put("access", accessMatcher.group(1));
	}

	public static final void createHistoryUnreserveKeyValues(String description, Map<String, String> keyValues) {
		Matcher unreserveMatcher = HISTORY_UNRESERVED_PATTERN.matcher(description);
		if (!unreserveMatcher.matches())
			return;
		if (unreserveMatcher.groupCount() < 1)
			return;
		// "was" here is the whole text after "was: ". It is never blank-checked, because (.+) is
		// required to match.
		keyValues.put("was", unreserveMatcher.group(1));
	}

	public static final void createHistoryChangeOrganizationKeyValues(String description, Map<String, String> keyValues) {
		Matcher orgMatcher = HISTORY_CHANGE_ORGANIZATION_PATTERN.matcher(description);
		if (!orgMatcher.matches())
			return;
		if (orgMatcher.groupCount() < 2)
			return;
		// The new organization is always stored, while "was" may stay absent for a blank previous
		// value. The owner, policy, project, type and vault methods below follow the same rule.
		keyValues.put("organization", orgMatcher.group(1));
		String was = orgMatcher.group(2);
		if (was != null && !Strings.isBlank(was)) {
			keyValues.put("was", was);
		}
	}

	public static final void createHistoryChangeOwnerKeyValues(String description, Map<String, String> keyValues) {
		Matcher ownerMatcher = HISTORY_CHANGE_OWNER_PATTERN.matcher(description);
		if (!ownerMatcher.matches())
			return;
		if (ownerMatcher.groupCount() < 2)
			return;
		// Group 1 is greedy, so with two "  was: " markers the split happens at the last one.
		keyValues.put("owner", ownerMatcher.group(1));
		String was = ownerMatcher.group(2);
		if (was != null && !Strings.isBlank(was)) {
			keyValues.put("was", was);
		}
	}

	public static final void createHistoryChangePolicyKeyValues(String description, Map<String, String> keyValues) {
		Matcher policyMatcher = HISTORY_CHANGE_POLICY_PATTERN.matcher(description);
		if (!policyMatcher.matches())
			return;
		if (policyMatcher.groupCount() < 2)
			return;
		keyValues.put("policy", policyMatcher.group(1));
		String was = policyMatcher.group(2);
		if (was != null && !Strings.isBlank(was)) {
			keyValues.put("was", was);
		}
	}

	public static final void createHistoryChangeProjectKeyValues(String description, Map<String, String> keyValues) {
		Matcher projectMatcher = HISTORY_CHANGE_PROJECT_PATTERN.matcher(description);
		if (!projectMatcher.matches())
			return;
		if (projectMatcher.groupCount() < 2)
			return;
		// The shared "was" key overwrites any "was" value already placed in the map by an earlier
		// call.
		keyValues.put("project", projectMatcher.group(1));
		String was = projectMatcher.group(2);
		if (was != null && !Strings.isBlank(was)) {
			keyValues.put("was", was);
		}
	}

	public static final void createHistoryChangeTypeKeyValues(String description, Map<String, String> keyValues) {
		Matcher typeMatcher = HISTORY_CHANGE_TYPE_PATTERN.matcher(description);
		if (!typeMatcher.matches())
			return;
		if (typeMatcher.groupCount() < 2)
			return;
		keyValues.put("type", typeMatcher.group(1));
		String was = typeMatcher.group(2);
		if (was != null && !Strings.isBlank(was)) {
			keyValues.put("was", was);
		}
	}

	public static final void createHistoryChangeVaultKeyValues(String description, Map<String, String> keyValues) {
		Matcher vaultMatcher = HISTORY_CHANGE_VAULT_PATTERN.matcher(description);
		if (!vaultMatcher.matches())
			return;
		if (vaultMatcher.groupCount() < 2)
			return;
		keyValues.put("vault", vaultMatcher.group(1));
		String was = vaultMatcher.group(2);
		if (was != null && !Strings.isBlank(was)) {
			keyValues.put("was", was);
		}
	}

	public static final void createHistoryApproveRejectIgnoreSignatureKeyValues(String description, Map<String, String> keyValues) {
		Matcher signatureMatcher = HISTORY_APPROVE_REJECT_IGNORE_SIGNATURE_PATTERN.matcher(description);
		if (!signatureMatcher.matches())
			return;
		if (signatureMatcher.groupCount() < 2)
			return;
		// A blank signature or comment is left out rather than stored as "", unlike
		// createHistoryCustomKeyValues.
		String signature = signatureMatcher.group(1);
		if (signature != null && !Strings.isBlank(signature)) {
			keyValues.put("signature", signature);
		}
		String comment = signatureMatcher.group(2);
		if (comment != null && !Strings.isBlank(comment)) {
			keyValues.put("comment", comment);
		}
	}

	public static final void createHistoryConnectDisconnectKeyValues(String description, Map<String, String> keyValues) {
		Matcher connectMatcher = HISTORY_CONNECT_DISCONNECT_PATTERN.matcher(description);
		if (!connectMatcher.matches())
			return;
		if (connectMatcher.groupCount() < 3)
			return;
		String relationship = connectMatcher.group(1);
		if (relationship != null && !Strings.isBlank(relationship)) {
			keyValues.put("relationship", relationship);
		}
		// Direction is always exactly "to" or "from". The target is stored even when empty, since
		// group 3 is (.*).
		keyValues.put("direction", connectMatcher.group(2));
		keyValues.put("target", connectMatcher.group(3));
	}

	public static final void createHistoryModifyKeyValues(String description, Map<String, String> keyValues) {
		// The description form is tried first. A text such as "description: x  was: y" is
		// therefore stored whole as a description and never split as an attribute named
		// "description".
		Matcher descriptionMatcher = HISTORY_MODIFY_DESCRIPTION_PATTERN.matcher(description);
		if (!descriptionMatcher.matches()) {
			// NOTE: this can be an attribute change history
			Matcher modifiedMatcher = HISTORY_MODIFY_ATTRIBUTE_PATTERN.matcher(description);
			if (!modifiedMatcher.matches())
				return;
			if (modifiedMatcher.groupCount() < 3)
				return;
			String name = modifiedMatcher.group(1);
			String value = modifiedMatcher.group(2);
			if (name != null && !Strings.isBlank(name)) {
				keyValues.put("name", name);
			}
			if (value != null && !Strings.isBlank(value)) {
				keyValues.put("value", value);
			}
			// The new and old values are put independently. An attribute cleared to blank keeps
			// only "name" and "was".
			String oldValue = modifiedMatcher.group(3);
			if (oldValue != null && !Strings.isBlank(oldValue)) {
				keyValues.put("was", oldValue);
			}
		} else {
			if (descriptionMatcher.groupCount() < 1)
				return;
			// Everything after "description: " is kept, so a multi-field description stays one
			// value.
			String newDescription = descriptionMatcher.group(1);
			if (newDescription != null && !Strings.isBlank(newDescription)) {
				keyValues.put("description", newDescription);
			}
		}
	}

	/**
	 * The private constructor keeps the class static-only.
	 */
	private RecordHistoryDescriptionKeyValuesHelper() {
	}
}
