/*
 * Builds a multi-line, human-readable debug dump of an ObjectEvent. The header line holds the oid
 * and sequence numbers, and a braced block follows with one attribute per line. Which attributes
 * appear depends on the event category, and optional values that are null or empty are skipped.
 * Any exception raised while reading the event is rethrown unchecked, with the original as its
 * cause.
 */
package com.ds.apollo.er.crawler.db.event;

import java.util.Vector;
import java.util.stream.Collectors;

import matrix.db.ObjectEvent;

public class ObjectEventHelper {
	
	/**
	 * Private so the class is used only through its static method.
	 */
	private ObjectEventHelper() {
		
	}
	
	public static final String createObjectEventDebugString(ObjectEvent objectEvent) {
		try {
			final StringBuilder sb = new StringBuilder();
			
			sb.append("ObjectEvent '").append(objectEvent.getOid());
			sb.append("' seq='").append(objectEvent.getSequenceNumber());
			// The history sequence is left out when it is -1, so oid "X" with seq 5 starts as
			// "ObjectEvent 'X' seq='5' {".
			if(objectEvent.getHistorySequenceNumber() == -1)  {
			} else {
				sb.append("' historySeq='").append(objectEvent.getHistorySequenceNumber());
			}
			sb.append("' {").append(System.lineSeparator());
			sb.append(" CEStamp='").append(objectEvent.getCEStamp()).append("'").append(System.lineSeparator());
			
			// The readable type name comes from the static lookup on both the object type and the
			// event type codes, not from the raw event type alone.
			sb.append(" EventType='").append(ObjectEvent.getEventType(objectEvent.getObjectType(),objectEvent.getEventType())).append("'").append(System.lineSeparator());
			sb.append(" Timestamp='").append(objectEvent.getTimestamp()).append("'").append(System.lineSeparator());
			sb.append(" Vault='").append(objectEvent.getVault()).append("'").append(System.lineSeparator());
			
			// Business object and relationship events print their type. Admin events print each
			// admin field only when it is present. Any other category prints neither.
			if (objectEvent.isBusinessObjectEvent() ||  objectEvent.isRelationshipEvent()) {
				sb.append(" BusRelType='").append(objectEvent.getBusRelType()).append("'").append(System.lineSeparator());
			} else if (objectEvent.isAdministrationObjectEvent()) {
				if ((objectEvent.getAdminType() != null) && (!objectEvent.getAdminType().isEmpty())) {
					sb.append(" AdminType='").append(objectEvent.getAdminType()).append("'").append(System.lineSeparator());
				}

				if ((objectEvent.getAdminName() != null) && (!objectEvent.getAdminName().isEmpty())) {
					sb.append(" AdminName='").append(objectEvent.getAdminName()).append("'").append(System.lineSeparator());
				}

				if ((objectEvent.getAdminUser() != null) && (!objectEvent.getAdminUser().isEmpty())) {
					sb.append(" AdminUser='").append(objectEvent.getAdminUser()).append("'").append(System.lineSeparator());
				}
			}
			
			if (objectEvent.getPhysicalId() != null && ! objectEvent.getPhysicalId().isEmpty()) {
				sb.append(" PhysicalId='").append(objectEvent.getPhysicalId()).append("'").append(System.lineSeparator());
			}
			
			if (objectEvent.getDetails() != null && ! objectEvent.getDetails().isEmpty()) {
				sb.append(" Details='").append(objectEvent.getDetails()).append("'").append(System.lineSeparator());
			}
			
			// Each select key gets its own line, with its values joined by commas, so key "k" with
			// values a and b prints "  k='a,b'".
			if (objectEvent.getSelects() != null) {
				sb.append(" Selects={");
				final Vector<String> selectKeys = objectEvent.getSelects().getSelectKeys();
				
				for (String selectKey : selectKeys) {
					sb.append(System.lineSeparator());
					sb.append("  " + selectKey);
					sb.append("='").append(objectEvent.getSelects().getSelectDataList(selectKey).stream().collect(Collectors.joining(","))).append("'");
				}
				sb.append(System.lineSeparator());
				sb.append(" }").append(System.lineSeparator());
			}
			
			sb.append("}");
			
			return sb.toString();
		} catch (Exception ex) {
			// Keeps the message and the cause, so callers need not declare checked exceptions.
			throw new RuntimeException(ex.getMessage(),ex);
		}
		
	}

}
