package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

/**
 * POJO storing information related to an iteration in a work item.
 * <p>
 * This POJO is immutable (instance methods don't change instance fields) and is thread-safe
 */
public class IterationDetails {

	/** the name of the iteration module */
	private final String module;
	/** the name of the iteration branch */
	private final String branch;
	/** the iteration number in the module and branch */
	private final int iteration;

	/**
	 * Constructor
	 *
	 * @param module
	 *            the name of the iteration module
	 * @param branch
	 *            the name of the iteration branch
	 * @param iteration
	 *            the iteration number in the module and branch
	 *
	 * @throws NullPointerException
	 *             if {@code module} or {@code branch} are {@code null}
	 * @throws IllegalArgumentException
	 *             if {@code module} or {@code branch} are empty
	 */
	public IterationDetails(String module, String branch, int iteration) {
		// Module and branch must be non-null and non-empty. The iteration number is not
		// range-checked, so zero and negative values are accepted.
		super();
		this.module = Strings.requireNotNullOrEmpty(module, "module");
		this.branch = Strings.requireNotNullOrEmpty(branch, "branch");
		this.iteration = iteration;
	}

	/**
	 * @return the name of the iteration module
	 */
	public String getModule() {
		return this.module;
	}

	/**
	 * @return the name of the iteration branch
	 */
	public String getBranch() {
		return this.branch;
	}

	/**
	 * @return the iteration number in the module and branch
	 */
	public int getIteration() {
		return this.iteration;
	}

	@Override
	public int hashCode() {
		// All three fields take part in both hashCode and equals, which keeps the two consistent.
		return Objects.hash(this.branch, this.iteration, this.module);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// instanceof admits subclasses, so a subclass instance with the same fields compares
		// equal.
		if (!(obj instanceof IterationDetails))
			return false;

		IterationDetails other = (IterationDetails) obj;

		return Objects.equals(this.branch, other.branch) && (this.iteration == other.iteration)
				&& Objects.equals(this.module, other.module);
	}

	@Override
	public String toString() {
		return "IterationDetails [module='" + this.module + "', branch='" + this.branch + "', iteration='" + this.iteration + "']";
	}
}
