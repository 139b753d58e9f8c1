/*
 * Splits '#'-separated partition values: the record id is the text before the first '#', and the
 * physical id is the text between the first and second '#'. Invalid ownership vectors are reported
 * unless the value ends with "#0". main prints sample cases.
 */
package com.ds.apollo.er.crawler.db;

public class RecordPartitionValueToIdentifierTransformer implements IPartitionValueToIdentifierTransformer<String> {

	@Override
	public String transformPartitionValueToRecordId(String partitionValue) {
		// No '#' returns the whole value, e.g. "myid" stays "myid". "myid#myphysicalid" gives
		// "myid", and "#" gives an empty string.
		int sepIdx = partitionValue.indexOf("#");

		if (sepIdx >= 0) {
			return partitionValue.substring(0, sepIdx);
		}

		return partitionValue;
	}

	@Override
	public String transformPartitionValueToRecordPhysicalId(String partitionValue) {
		int sepIdx = partitionValue.indexOf("#");

		// Needs at least one character after the first '#', so "myid", "myid#", "#" and "" give
		// null. "#myphysicalid" and "myid#myphysicalid#0" both give "myphysicalid".
		if (sepIdx >= 0 && (sepIdx + 1) < partitionValue.length()) {
			String tmp = partitionValue.substring(sepIdx + 1);
			sepIdx = tmp.indexOf("#");

			if (sepIdx >= 0) {
				return tmp.substring(0, sepIdx);
			}

			return tmp;
		}

		return null;
	}

	@Override
	public boolean transformPartitionValueToHasInvalidOwnershipVectors(String partitionValue) {
		// Only a "#0" suffix means valid. "myid#myphysicalid#1", "myid#myphysicalid#" and
		// "myid#myphysicalid" all return true.
		if (partitionValue.endsWith("#0")) {
			return false;
		}

		return true;
	}

	/**
	 * Prints results for edge cases without asserting them; the quoted lines show null and empty
	 * results.
	 */
	public static final void main(String[] args) throws Exception {
		RecordPartitionValueToIdentifierTransformer transformer = new RecordPartitionValueToIdentifierTransformer();

		System.out.println(transformer.transformPartitionValueToRecordId(""));
		System.out.println(transformer.transformPartitionValueToRecordId("#"));
		System.out.println(transformer.transformPartitionValueToRecordId("myid"));
		System.out.println(transformer.transformPartitionValueToRecordId("myid#"));
		System.out.println(transformer.transformPartitionValueToRecordId("myid#myphysicalid"));

		System.out.println(transformer.transformPartitionValueToRecordPhysicalId("#myphysicalid"));
		System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid"));
		System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#"));
		System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#myphysicalid"));
		System.out.println("'" + transformer.transformPartitionValueToRecordPhysicalId("#") + "'");
		System.out.println("'" + transformer.transformPartitionValueToRecordPhysicalId("") + "'");
		System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#myphysicalid#0"));
		System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#myphysicalid#"));

		System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid#"));
		System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid#1"));
		System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid#0"));
		System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid"));
	}

}
