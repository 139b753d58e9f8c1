package com.ds.apollo.er.crawler.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 *
 * Class that holds information on a single thread.
 *
 */
public class ThreadInfo {

	/**
	 * Every field is a nullable wrapper, so an unset attribute reads back as null. Unboxing
	 * isAlive(), isDaemon() or isInterrupted() straight into a boolean then throws
	 * NullPointerException.
	 */
	Boolean alive;
	String classLoader;
	Boolean daemon;
	String group;
	Long id;
	Boolean interrupted;
	String name;
	Integer priority;
	List<Trace> stack;
	String state;


	public ThreadInfo () {
	}


	/**
	 * Copies another instance, which must not be null. Strings and wrapper values are immutable,
	 * so sharing them is enough; only the stack list is rebuilt.
	 */
	public ThreadInfo (ThreadInfo other) {
		this.alive = other.isAlive();
		this.classLoader = other.getClassLoader();
		this.daemon = other.isDaemon();
		this.group = other.getGroup();
		this.id = other.getId();
		this.interrupted = other.isInterrupted();
		this.name = other.getName();
		this.priority = other.getPriority();
		// A null stack stays null rather than becoming an empty list, so equals() still matches
		// the source.
		if (other.getStack() != null) {
			this.stack = new ArrayList<>();
			for (Trace item : other.getStack()) {
				// Null entries are kept in place, so the copy has the same size and order as the
				// source stack.
				if (item != null) {
					this.stack.add(item.copy());
				} else {
					this.stack.add(null);
				}
			}
		} else {
			this.stack = null;
		}
		this.state = other.getState();
	}


	public Boolean isAlive () {
		return alive;
	}


	public void setAlive (
		Boolean alive) {
		this.alive = alive;
	}


	public String getClassLoader () {
		return classLoader;
	}


	public void setClassLoader (
		String classLoader) {
		this.classLoader = classLoader;
	}


	public Boolean isDaemon () {
		return daemon;
	}


	public void setDaemon (
		Boolean daemon) {
		this.daemon = daemon;
	}


	public String getGroup () {
		return group;
	}


	public void setGroup (
		String group) {
		this.group = group;
	}


	public Long getId () {
		return id;
	}


	public void setId (Long id) {
		this.id = id;
	}


	public Boolean isInterrupted () {
		return interrupted;
	}


	public void setInterrupted (
		Boolean interrupted) {
		this.interrupted = interrupted;
	}


	public String getName () {
		return name;
	}


	public void setName (String name) {
		this.name = name;
	}


	public Integer getPriority () {
		return priority;
	}


	public void setPriority (Integer priority) {
		this.priority = priority;
	}


	/**
	 * Returns the stored list itself. Changes made through it alter this object and its hash code.
	 */
	public List<Trace> getStack () {
		return stack;
	}


	public void setStack (List<Trace> stack) {
		this.stack = stack;
	}


	public String getState () {
		return state;
	}


	public void setState (String state) {
		this.state = state;
	}





	/**
	 * Creates a new object that is a deep copy of this object.
	 *
	 * @return Newly created object.
	 */
	public ThreadInfo copy () {
		return new ThreadInfo(this);
	}


	/**
	 * Sets new
	 * {@linkplain ThreadInfo#alive     alive} attribute to the passed value.
	 *
	 * @param alive
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withAlive (Boolean alive) {
		this.alive = alive;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#classLoader     classLoader} attribute to the passed value.
	 *
	 * @param classLoader
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withClassLoader (String classLoader) {
		this.classLoader = classLoader;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#daemon     daemon} attribute to the passed value.
	 *
	 * @param daemon
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withDaemon (Boolean daemon) {
		this.daemon = daemon;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#group     group} attribute to the passed value.
	 *
	 * @param group
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withGroup (String group) {
		this.group = group;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#id     id} attribute to the passed value.
	 *
	 * @param id
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withId (Long id) {
		this.id = id;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#interrupted     interrupted} attribute to the passed value.
	 *
	 * @param interrupted
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withInterrupted (Boolean interrupted) {
		this.interrupted = interrupted;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#name     name} attribute to the passed value.
	 *
	 * @param name
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withName (String name) {
		this.name = name;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#priority     priority} attribute to the passed value.
	 *
	 * @param priority
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withPriority (Integer priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#stack     stack} attribute to the passed value.
	 *
	 * @param stack
	 *     One or more values to set.
	 *
	 * @return This object.
	 */
	public ThreadInfo withStack (Trace ... stack) {
		// Always builds a fresh list, so later changes to the caller's array have no effect here.
		// A call with no arguments leaves an empty stack, not a null one, and a null array throws
		// NullPointerException.
		this.stack = new ArrayList<>();
		for (Trace item: stack) {
			this.stack.add(item);
		}
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#stack     stack} attribute to the passed value.
	 *
	 * @param stack
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withStack (List<Trace> stack) {
		// Unlike the array form, this keeps the caller's list itself, so later edits to that list
		// show through here.
		this.stack = stack;
		return this;
	}

	/**
	 * Sets new
	 * {@linkplain ThreadInfo#state     state} attribute to the passed value.
	 *
	 * @param state
	 *     New attribute value.
	 *
	 * @return This object.
	 */
	public ThreadInfo withState (String state) {
		this.state = state;
		return this;
	}


	/**
	 * Hash and equality cover every field, stack included. Changing any of them while the object
	 * is held in a hash set or used as a map key loses it there.
	 */
	@Override
	public int hashCode () {
		return Objects.hash(
			alive,
			classLoader,
			daemon,
			group,
			id,
			interrupted,
			name,
			priority,
			stack,
			state);
	}

	@Override
	public boolean equals (Object obj) {
		if (this == obj) { return true; }
		if (!(obj instanceof ThreadInfo)) { return false; }

		final ThreadInfo that = (ThreadInfo) obj;

		// Stack lists compare element by element in order, so the same traces in a different order
		// are not equal.
		return
			Objects.equals(this.alive, that.alive) &&
			Objects.equals(this.classLoader, that.classLoader) &&
			Objects.equals(this.daemon, that.daemon) &&
			Objects.equals(this.group, that.group) &&
			Objects.equals(this.id, that.id) &&
			Objects.equals(this.interrupted, that.interrupted) &&
			Objects.equals(this.name, that.name) &&
			Objects.equals(this.priority, that.priority) &&
			Objects.equals(this.stack, that.stack) &&
			Objects.equals(this.state, that.state);
	}

	@Override
	public String toString () {
		return
			"ThreadInfo{" +
			"alive=" + alive +
			", classLoader=" + classLoader +
			", daemon=" + daemon +
			", group=" + group +
			", id=" + id +
			", interrupted=" + interrupted +
			", name=" + name +
			", priority=" + priority +
			", stack=" + stack +
			", state=" + state +
			'}';
	}

}
