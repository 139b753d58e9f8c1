/*
 * Describes the Person record type of the crawler's data model as a lazily created singleton. It
 * reports its name, its fully qualified name and RecordKind.PERSON. createAttributes supplies the
 * attribute definitions, each made by a fresh Builder from an attribute name, a Type and a source
 * path. The base constructor receives RPGClass.FQ_NAME, which ties this class to RPGClass.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class PersonClass extends ERCrawlerDataModelClass {

	public static final String NAME = "Person";
	/**
	 * Computed during class initialization from the inherited PKG and NAME, so it can be read
	 * without creating the instance.
	 */
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

	/**
	 * Private, so instances come only from getInstance; RPGClass.FQ_NAME is handed to the base
	 * class.
	 */
	private PersonClass() {
		super(RPGClass.FQ_NAME);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getFullyQualifiedName() {
		return FQ_NAME;
	}

	@Override
	public RecordKind getRecordKind() {
		return RecordKind.PERSON;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attrs = new ArrayList<>();

		attrs.add(new Builder().build("fullname", Type.STRING, "fullname"));
		attrs.add(new Builder().build("phone", Type.STRING, "phone"));
		attrs.add(new Builder().build("fax", Type.STRING, "fax"));
		attrs.add(new Builder().build("address", Type.STRING, "address"));

		// product and vault are the only list attributes here: each gets Structure.LIST and a path
		// ending in "[]", while the scalar attributes use plain paths.
		Builder productBuilder = new Builder();
		productBuilder.withStructure(Structure.LIST);
		attrs.add(productBuilder.build("product", Type.STRING, "product[]"));

		attrs.add(new Builder().build("active", Type.BOOLEAN, "active"));
		attrs.add(new Builder().build("inactive", Type.BOOLEAN, "inactive"));
		attrs.add(new Builder().build("trusted", Type.BOOLEAN, "trusted"));

		attrs.add(new Builder().build("neverexpires", Type.BOOLEAN, "neverexpires"));

		attrs.add(new Builder().build("consecutive", Type.INTEGER, "consecutive"));
		attrs.add(new Builder().build("cumulative", Type.INTEGER, "cumulative"));

		attrs.add(new Builder().build("iconmailenabled", Type.BOOLEAN, "iconmailenabled"));
		attrs.add(new Builder().build("emailenabled", Type.BOOLEAN, "emailenabled"));

		attrs.add(new Builder().build("password", Type.STRING, "password"));
		attrs.add(new Builder().build("passwordexpired", Type.BOOLEAN, "passwordexpired"));

		attrs.add(new Builder().build("system", Type.BOOLEAN, "system"));
		attrs.add(new Builder().build("business", Type.BOOLEAN, "business"));
		attrs.add(new Builder().build("full", Type.BOOLEAN, "full"));

		Builder vaultBuilder = new Builder();
		vaultBuilder.withStructure(Structure.LIST);
		attrs.add(vaultBuilder.build("vault", Type.STRING, "vault[]"));

		return attrs;
	}

	/**
	 * Volatile, so a thread that reads a non-null reference also sees the object fully built under
	 * the lock.
	 */
	private static volatile PersonClass INSTANCE = null;

	/**
	 * Creates the instance on the first call only. The unlocked first check skips the lock once
	 * the instance is set, and the second check under the class lock stops two racing threads from
	 * each building one.
	 */
	public static PersonClass getInstance() {
		PersonClass result = INSTANCE; // Read volatile INSTANCE only once
		if (result == null) { // First check (no locking)
			synchronized (PersonClass.class) {
				result = INSTANCE;
				if (result == null) // Second check (with locking)
					INSTANCE = result = new PersonClass();
			}
		}

		return result;
	}
}
