/*
 * Runs one fixed task on a single dedicated daemon thread. Each call to execute queues another run
 * of the same task, and the runs happen one after another because the executor has one thread.
 * terminate shuts the executor down through ExecutorServiceHelper with a zero wait.
 */
package com.ds.apollo.er.crawler.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class AsyncTaskExecutor {

  private final Logger logger;

  private final Runnable task;

  private final ExecutorService executor;

  public AsyncTaskExecutor(Logger logger, Runnable task, String threadGroupName) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.task = Objects.requireNonNull(task, "task");
    // The name is only used to build the thread name format, but an empty one is still rejected.
    Strings.requireNotNullOrEmpty(threadGroupName, "threadGroupName");

    ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
    // For a group name "sync", threads are named "sync-0", then "sync-1" if the executor has to
    // create a new thread.
    threadFactoryBuilder.setNameFormat(threadGroupName + "-%d");
    // Daemon threads do not keep the JVM alive when other threads finish.
    threadFactoryBuilder.setDaemon(true);
    // An exception thrown by the task is sent to the given logger instead of only ending the
    // thread.
    threadFactoryBuilder.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(logger));
    this.executor = Executors.newSingleThreadExecutor(threadFactoryBuilder.build());
  }

  public void execute() {
    // Once the executor is shut down, a further execute call is rejected by the executor.
    executor.execute(task);
  }

  public void terminate() {
    ExecutorServiceHelper.shutdown(logger, executor, 0L, TimeUnit.SECONDS);
  }
}
