/*
 * Receives the service secret key over JMS and hands it to threads that wait for it. onMessage
 * stores the text of each TextMessage as the current key and wakes waiters through a ReentrantLock
 * condition. getServiceSecKey returns the stored key at once or waits up to a timeout for one.
 * invalidateServiceSecKey clears the key, so the next caller waits for a new message.
 */
package com.ds.apollo.er.crawler.service.impl;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.Queue;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

class ServiceSecKeyHolder implements MessageListener {

    private static final String UNKNOWN_DEST_NAME = "_UNK_";

    private final Logger logger;

    private final ReentrantLock serviceSecKeyLock;

    private final Condition serviceSecKeyAvailable;

    /**
     * Read and written only while holding serviceSecKeyLock; null means no key has been received
     * or the last one was invalidated.
     */
    private String serviceSecKey;

    public ServiceSecKeyHolder(final Logger logger) {
        this.serviceSecKey = null;
        this.logger = Objects.requireNonNull(logger, "logger");

        serviceSecKeyLock = new ReentrantLock();
        serviceSecKeyAvailable = serviceSecKeyLock.newCondition();
    }

    /**
     * Waits once, for at most the given timeout, only when no key is held, and returns whatever
     * key is present afterwards, which is null if none arrived in time.
     */
    public String getServiceSecKey(final long timeoutValue, final TimeUnit timeoutUnit) {
        serviceSecKeyLock.lock();
        try {
            if (serviceSecKey == null) {
                logger.info(
                        "Waiting for service sec. key to be available... (at most '{}s')",
                        timeoutUnit.toSeconds(timeoutValue));
                try {
                    serviceSecKeyAvailable.await(timeoutValue, timeoutUnit);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag and carries on to return the current key,
                    // possibly null, instead of throwing.
                    Thread.currentThread().interrupt();
                }
                if (serviceSecKey != null) {
                    logger.info("Service sec. key received!");
                }
            }
            return serviceSecKey;
        } finally {
            serviceSecKeyLock.unlock();
        }
    }

    public void invalidateServiceSecKey() {
        serviceSecKeyLock.lock();
        try {
            if (serviceSecKey != null) {
                serviceSecKey = null;
                logger.info("Service sec. key invalidated!");
                serviceSecKeyAvailable.signalAll();
            }
        } finally {
            serviceSecKeyLock.unlock();
        }
    }

    @Override
    public void onMessage(final Message message) {
        // The destination name is used only in the log line; messages from any topic or queue are
        // handled the same way.
        final String destinationName;
        try {
            final Destination jmsDestination = message.getJMSDestination();
            if (jmsDestination instanceof Topic) {
                destinationName = ((Topic) jmsDestination).getTopicName();
            } else if (jmsDestination instanceof Queue) {
                destinationName = ((Queue) jmsDestination).getQueueName();
            } else {
                destinationName = UNKNOWN_DEST_NAME;
            }

            logger.info(
                    "Received message [destinationName='{}', id='{}', correlationId='{}', type='{}', timestamp='{}']",
                    destinationName,
                    message.getJMSMessageID(),
                    message.getJMSCorrelationID(),
                    message.getJMSType(),
                    message.getJMSTimestamp());

            // Non-text messages are logged and otherwise ignored; each text message replaces any
            // earlier key.
            if (message instanceof TextMessage) {
                serviceSecKeyLock.lock();
                try {
                    this.serviceSecKey = ((TextMessage) message).getText();
                    serviceSecKeyAvailable.signalAll();
                } finally {
                    serviceSecKeyLock.unlock();
                }
            }
        } catch (final JMSException e) {
            // JMS errors are logged and not rethrown, so a failed message leaves the stored key as
            // it was.
            logger.error("An error happened while consuming message: '{}'", e.getMessage(), e);
        }
    }

}
