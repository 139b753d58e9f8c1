package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.util.Strings;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the on-behalf credentials of the pod's messaging service (its name and secret key) over the pod's message bus
 * (JMS): asks the queue named by {@link PodMessagingInfo#getMessagingService()} with a text message holding the pod's
 * messaging secret key, string properties {@value #PROP_SERVICE_ID} (the messaging service id,
 * {@link PodMessagingInfo#getMessagingServiceId()}), {@value #PROP_POD_NAME}, {@value #PROP_POD_ID},
 * {@value #PROP_PASSPORT_FQDN} and {@value #PROP_REQUESTER}, and a temporary reply queue; the text message answered
 * there is the service secret key ({@link ServiceSecKeyHolder}). The credentials are then the messaging service id and
 * that key. Connects on first use, and again after a failure; asks again after {@link #invalidateCurrentCredentials()}
 * or an unanswered request.
 */
class OnBehalfCredentialsLoaderService implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnBehalfCredentialsLoaderService.class);

    /** Request property: the messaging service id the key is asked for. */
    static final String PROP_SERVICE_ID = "serviceId";
    /** Request property: the pod name. */
    static final String PROP_POD_NAME = "podName";
    /** Request property: the pod id. */
    static final String PROP_POD_ID = "podId";
    /** Request property: the tenant agnostic 3DPassport FQDN. */
    static final String PROP_PASSPORT_FQDN = "passportFQDN";
    /** Request property: who asks (the crawler id). */
    static final String PROP_REQUESTER = "requester";

    private final String pod;
    private final ConnectionFactory connectionFactory;
    private final PodMessagingInfo podMessagingInfo;
    private final ServiceSecKeyHolder serviceSecKeyHolder;

    private final Object lock = new Object();
    private Connection connection;
    private Session producerSession;
    private MessageProducer producer;
    private TemporaryQueue replyQueue;
    private boolean requested;
    private boolean closed;

    OnBehalfCredentialsLoaderService(
            final String pod,
            final ConnectionFactory connectionFactory,
            final PodMessagingInfo podMessagingInfo) {
        this.pod = Strings.requireNotNullOrEmpty(pod, "pod");
        this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory");
        this.podMessagingInfo = Objects.requireNonNull(podMessagingInfo, "podMessagingInfo");
        this.serviceSecKeyHolder = new ServiceSecKeyHolder(LOGGER);
    }

    /**
     * Gives the credentials, asking for them if needed and waiting for the answer.
     *
     * @param maxWait how long to wait for the answer at most
     * @return the credentials, or <code>null</code> if none came in time or the message bus failed
     * @throws IllegalStateException if closed
     */
    public OnBehalfCredentials load(final Duration maxWait) {
        Objects.requireNonNull(maxWait, "maxWait");
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException("closed");
            }
            if (!requested) {
                try {
                    request();
                    requested = true;
                } catch (final JMSException e) {
                    LOGGER.warn("An error happened while asking on-behalf credentials: '{}' [messagingUrl='{}', queue='{}']",
                            e.getMessage(), podMessagingInfo.getMessagingUrl(), podMessagingInfo.getMessagingService(), e);
                    disconnect();
                    return null;
                }
            }
        }

        final String serviceSecKey = serviceSecKeyHolder.getServiceSecKey(maxWait.toMillis(), TimeUnit.MILLISECONDS);
        if (serviceSecKey == null || serviceSecKey.isEmpty()) {
            LOGGER.warn("No on-behalf credentials received within '{}' [queue='{}', serviceId='{}']",
                    maxWait, podMessagingInfo.getMessagingService(), podMessagingInfo.getMessagingServiceId());
            synchronized (lock) {
                requested = false;
            }
            return null;
        }
        return new OnBehalfCredentials(podMessagingInfo.getMessagingServiceId(), serviceSecKey);
    }

    /**
     * Forgets the current credentials (refused by the CAS server): the next {@link #load} asks again.
     */
    public void invalidateCurrentCredentials() {
        synchronized (lock) {
            requested = false;
            serviceSecKeyHolder.invalidateServiceSecKey();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            disconnect();
        }
        LOGGER.info("Closed on-behalf credentials loader");
    }

    /**
     * Connects if needed, then sends the request.
     */
    private void request() throws JMSException {
        if (connection == null) {
            connect();
        }
        final TextMessage request = producerSession.createTextMessage(podMessagingInfo.getMessagingSecKey());
        request.setStringProperty(PROP_SERVICE_ID, podMessagingInfo.getMessagingServiceId());
        request.setStringProperty(PROP_POD_NAME, podMessagingInfo.getPodName());
        request.setStringProperty(PROP_POD_ID, podMessagingInfo.getPodId());
        request.setStringProperty(PROP_PASSPORT_FQDN, podMessagingInfo.getTenantAgnosticPassportFQDN());
        request.setStringProperty(PROP_REQUESTER, pod);
        request.setJMSReplyTo(replyQueue);
        producer.send(request);
        LOGGER.info("Asked on-behalf credentials [queue='{}', serviceId='{}', messageId='{}']",
                podMessagingInfo.getMessagingService(), podMessagingInfo.getMessagingServiceId(), request.getJMSMessageID());
    }

    private void connect() throws JMSException {
        final Connection newConnection = connectionFactory.createConnection();
        try {
            newConnection.setExceptionListener(e -> {
                LOGGER.warn("Message bus connection failed: '{}'", e.getMessage(), e);
                synchronized (lock) {
                    if (connection == newConnection) {
                        disconnect();
                    }
                }
            });
            final Session consumerSession = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final TemporaryQueue newReplyQueue = consumerSession.createTemporaryQueue();
            final MessageConsumer consumer = consumerSession.createConsumer(newReplyQueue);
            consumer.setMessageListener(serviceSecKeyHolder);
            final Session newProducerSession = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final MessageProducer newProducer = newProducerSession.createProducer(
                    newProducerSession.createQueue(podMessagingInfo.getMessagingService()));
            newConnection.start();

            connection = newConnection;
            producerSession = newProducerSession;
            producer = newProducer;
            replyQueue = newReplyQueue;
            LOGGER.info("Connected to the message bus [messagingUrl='{}']", podMessagingInfo.getMessagingUrl());
        } catch (final JMSException | RuntimeException e) {
            try {
                newConnection.close();
            } catch (final JMSException closeExc) {
                e.addSuppressed(closeExc);
            }
            throw e;
        }
    }

    private void disconnect() {
        final Connection oldConnection = connection;
        connection = null;
        producerSession = null;
        producer = null;
        replyQueue = null;
        requested = false;
        if (oldConnection != null) {
            try {
                oldConnection.close();
            } catch (final JMSException e) {
                LOGGER.warn("An error happened while closing the message bus connection: '{}'", e.getMessage(), e);
            }
        }
    }
}
