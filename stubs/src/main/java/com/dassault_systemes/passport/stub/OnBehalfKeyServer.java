// Stand-in for the on-behalf key distribution of the 3DEXPERIENCE platform over a pod's message bus (JMS): answers
// the crawler's requests with the secret key of the pod's messaging service it was started with.
package com.dassault_systemes.passport.stub;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

/**
 * Listens on a queue of the message bus (reached like the crawler does: JNDI <code>InitialContextFactory</code> class
 * and provider URL, entry <code>ConnectionFactory</code>). A request is a text message whose text is the pod's
 * messaging secret key, with the string property <code>serviceId</code> (<code>podName.podId</code>) and a
 * <code>JMSReplyTo</code>; the answer, sent there, is a text message holding that service's secret key (correlation id:
 * the request's message id). Requests with another pod key, or for an unknown service, are not answered.
 */
public final class OnBehalfKeyServer implements AutoCloseable
{
    private final Connection connection;
    private final Map<String, String> serviceKeys;
    private final String podSecKey;

    private OnBehalfKeyServer(Connection connection, Map<String, String> serviceKeys, String podSecKey)
    {
        this.connection = connection;
        this.serviceKeys = Map.copyOf(serviceKeys);
        this.podSecKey = podSecKey;
    }

    /**
     * Connects and listens.
     *
     * @param initialContextFactory the JNDI initial context factory class, such as
     *            <code>org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory</code>
     * @param providerUrl the message bus URL, such as <code>tcp://127.0.0.1:61616</code>
     * @param queue the queue (the pod's <code>MessagingService</code>)
     * @param serviceKeys service id (<code>podName.podId</code>) -&gt; its secret key, the same as given to
     *            {@link PassportServer}
     * @param podSecKey the pod's messaging secret key that requests must hold, or <code>null</code> for any
     * @return the running server
     */
    public static OnBehalfKeyServer start(String initialContextFactory, String providerUrl, String queue,
                                          Map<String, String> serviceKeys, String podSecKey)
    throws NamingException, JMSException
    {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, Objects.requireNonNull(initialContextFactory, "initialContextFactory"));
        env.put(Context.PROVIDER_URL, Objects.requireNonNull(providerUrl, "providerUrl"));
        ConnectionFactory factory = (ConnectionFactory) new InitialContext(env).lookup("ConnectionFactory");
        Connection connection = factory.createConnection();
        OnBehalfKeyServer server = new OnBehalfKeyServer(connection, Objects.requireNonNull(serviceKeys, "serviceKeys"),
                                                         podSecKey);
        try
        {
            Session consumerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Session producerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = producerSession.createProducer(null);
            consumerSession.createConsumer(consumerSession.createQueue(Objects.requireNonNull(queue, "queue")))
                .setMessageListener(m -> server.answer(m, producerSession, producer));
            connection.start();
        }
        catch (JMSException | RuntimeException e)
        {
            connection.close();
            throw e;
        }
        return server;
    }

    private void answer(Message request, Session session, MessageProducer producer)
    {
        try
        {
            String key = this.serviceKeys.get(request.getStringProperty("serviceId"));
            boolean podOk = this.podSecKey == null
                            || (request instanceof TextMessage t && this.podSecKey.equals(t.getText()));
            if (key == null || !podOk || request.getJMSReplyTo() == null)
            {
                return;
            }
            TextMessage answer = session.createTextMessage(key);
            answer.setJMSCorrelationID(request.getJMSMessageID());
            synchronized (producer)
            {
                producer.send(request.getJMSReplyTo(), answer);
            }
        }
        catch (JMSException e)
        {
            System.err.println("On-behalf key stand-in: " + e);
        }
    }

    public void stop() throws JMSException
    {
        this.connection.close();
    }

    @Override
    public void close() throws JMSException
    {
        stop();
    }

    /**
     * <code>OnBehalfKeyServer --factory CLASS --url URL --queue NAME --service id:key... [--pod-key KEY]</code>: runs
     * until stopped.
     */
    public static void main(String[] args) throws Exception
    {
        String factory = "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory";
        String url = null;
        String queue = null;
        String podKey = null;
        Map<String, String> keys = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--factory" -> factory = args[++i];
                case "--url" -> url = args[++i];
                case "--queue" -> queue = args[++i];
                case "--service" -> PassportServer.putPair(keys, args[++i]);
                case "--pod-key" -> podKey = args[++i];
                default -> throw new IllegalArgumentException("Unknown argument '" + args[i] + "'");
            }
        }
        start(factory, url, queue, keys, podKey);
        System.out.println("On-behalf key stand-in listening on queue '" + queue + "' at " + url);
        Thread.currentThread().join();
    }
}
