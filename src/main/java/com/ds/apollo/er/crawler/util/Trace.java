package com.ds.apollo.er.crawler.util;

import java.util.Objects;

/**
 *
 * Class that contains a stack trace item.
 *
 */
public class Trace {

	String className;
	String file;
	Integer line;
	String method;
	Boolean nativeMethod;


	public Trace () {

	}


	/**
	 * Copies another instance, which must not be null. Every field is a String or a wrapper value,
	 * and these are immutable, so this field-by-field copy is already a full deep copy.
	 */
	public Trace (Trace other) {
		this.className = other.getClassName();
		this.file = other.getFile();
		this.line = other.getLine();
		this.method = other.getMethod();
		this.nativeMethod = other.isNativeMethod();
	}


	public String getClassName () {
		return className;
	}


	public void setClassName (String className) {
		this.className = className;
	}


	public String getFile () {
		return file;
	}


	public void setFile (String file) {
		this.file = file;
	}


	public Integer getLine () {
		return line;
	}


	public void setLine (Integer line) {
		this.line = line;
	}


	public String getMethod () {
		return method;
	}


	public void setMethod (String method) {
		this.method = method;
	}


	/**
	 * Returns a Boolean that may be null. Unboxing it straight into a boolean then throws
	 * NullPointerException.
	 */
	public Boolean isNativeMethod () {
		return nativeMethod;
	}


	public void setNativeMethod (
		Boolean nativeMethod) {
		this.nativeMethod = nativeMethod;
	}





	/**
	 * Creates a new object that is a deep copy of this object.
	 *
	 * @return Newly created object.
	 */
	public Trace copy () {
		return new Trace(this);
	}


	/**
	 * Sets new
	 * {@linkplain Trace#className     className} attribute to the passed value.
	 *
	 * @param className
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public Trace withClassName (String className) {
		this.className = className;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain Trace#file     file} attribute to the passed value.
	 *
	 * @param file
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public Trace withFile (String file) {
		this.file = file;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain Trace#line     line} attribute to the passed value.
	 *
	 * @param line
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public Trace withLine (Integer line) {
		this.line = line;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain Trace#method     method} attribute to the passed value.
	 *
	 * @param method
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public Trace withMethod (String method) {
		this.method = method;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain Trace#nativeMethod     nativeMethod} attribute to the passed value.
	 *
	 * @param nativeMethod
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public Trace withNativeMethod (Boolean nativeMethod) {
		this.nativeMethod = nativeMethod;
		return this;
	}


	/**
	 * Uses the same five fields as equals(), so equal traces always hash alike. A setter call on a
	 * trace held in a hash set changes its hash.
	 */
	@Override
	public int hashCode () {
		return Objects.hash(
			className,
			file,
			line,
			method,
			nativeMethod);
	}

	@Override
	public boolean equals (Object obj) {
		if (this == obj) { return true; }
		if (!(obj instanceof Trace)) { return false; }

		final Trace that = (Trace) obj;

		// Objects.equals compares line by value. Comparing two Integer objects with == could fail
		// for equal numbers outside the small cached range, such as 1000.
		return
			Objects.equals(this.className, that.className) &&
			Objects.equals(this.file, that.file) &&
			Objects.equals(this.line, that.line) &&
			Objects.equals(this.method, that.method) &&
			Objects.equals(this.nativeMethod, that.nativeMethod);
	}

	@Override
	public String toString () {
		return
			"Trace{" +
			"className=" + className +
			", file=" + file +
			", line=" + line +
			", method=" + method +
			", nativeMethod=" + nativeMethod +
			'}';
	}

}
