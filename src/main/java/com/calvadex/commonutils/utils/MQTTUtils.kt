/*
 * Keeps one Paho MQTT client and the set of device topics it should listen to. init must come
 * first: it builds a fresh client, wires its callback, and clears any earlier client and topics.
 * doConnection then connects asynchronously. subscribeSingle can be called before or after
 * connecting, because every topic is recorded and connectComplete subscribes them all again.
 * Arriving messages are parsed on Paho's thread, and only the bus post moves to the main thread.
 */
package com.calvadex.commonutils.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.MQTTBean
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Real-time device messages. Each subscribed device (by imei) has the topic "calvadex/device/<imei>";
 * every message is a JSON MQTTBean and is posted on the main thread as
 * CommonEvent(CommonEvent.MQTT_MESSAGE, bean). The broker is read from the system property
 * "calvadex.mqtt_url", else tcp://127.0.0.1:1883.
 */
object MQTTUtils {
    private const val TAG = "MQTTUtils"
    private const val BROKER_PROPERTY = "calvadex.mqtt_url"
    private const val DEFAULT_BROKER = "tcp://127.0.0.1:1883"
    private const val TOPIC_DEVICE = "calvadex/device/%s"

    private var client: MqttAsyncClient? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Topics wanted now; they are subscribed again on every (re)connection.
     */
    private val topics = LinkedHashSet<String>()

    fun init(context: Context) {
        // This tears down a previous client and empties topics, so any subscriptions made before a
        // second init are lost and must be requested again.
        destroy()
        val serverUri = System.getProperty(BROKER_PROPERTY) ?: DEFAULT_BROKER
        // Adding the current time gives each init a distinct client id; an MQTT broker drops an
        // older session when a new one connects with the same id.
        val clientId = "app_" + PublicUtils.getUniqueId(context.applicationContext) + "_" + System.currentTimeMillis()
        client = MqttAsyncClient(serverUri, clientId, MemoryPersistence()).apply {
            setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    LogUtils.i(TAG, "connectComplete: reconnect=$reconnect $serverURI")
                    // This runs on Paho's thread, so the lock keeps subscribeSingle or destroy
                    // from changing the set while it is walked.
                    synchronized(topics) { topics.forEach { this@MQTTUtils.subscribe(it) } }
                }

                override fun connectionLost(cause: Throwable?) {
                    LogUtils.i(TAG, "connectionLost: ${cause?.message}")
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // A message without a payload is ignored.
                    val payload = message?.payload?.let { String(it, Charsets.UTF_8) } ?: return
                    LogUtils.i(TAG, "messageArrived: $topic $payload")
                    try {
                        // Gson returns null for an empty payload, which is skipped here.
                        val bean = Gson().fromJson(payload, MQTTBean::class.java) ?: return
                        mainHandler.post { BusUtils.post(CommonEvent(CommonEvent.MQTT_MESSAGE, bean)) }
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                }
            })
        }
    }

    fun doConnection() {
        val mqttClient = client ?: return
        if (mqttClient.isConnected) {
            return
        }
        val options = MqttConnectOptions().apply {
            // With a clean session the broker keeps no subscriptions between connections, which is
            // why connectComplete subscribes to every topic again.
            isCleanSession = true
            // Paho reconnects by itself after connectionLost and then calls connectComplete with
            // reconnect=true.
            isAutomaticReconnect = true
            connectionTimeout = 10
            keepAliveInterval = 30
        }
        try {
            // connect returns at once. Subscribing is left to connectComplete, not to onSuccess.
            mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    LogUtils.i(TAG, "connect success")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtils.i(TAG, "connect failure: ${exception?.message}")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    fun subscribeSingle(imei: String) {
        // For example, imei "123" gives "calvadex/device/123".
        val topic = String.format(TOPIC_DEVICE, imei)
        // Being a set, a repeated imei adds nothing, and the insertion order is the order of
        // resubscribing.
        synchronized(topics) { topics.add(topic) }
        // While disconnected this returns quietly, and the topic is picked up on the next
        // connectComplete.
        subscribe(topic)
    }

    fun unsubscribeSingle(imei: String) {
        val topic = String.format(TOPIC_DEVICE, imei)
        // The topic is removed even when offline, so a later reconnect won't subscribe to it
        // again.
        synchronized(topics) { topics.remove(topic) }
        val mqttClient = client ?: return
        if (!mqttClient.isConnected) {
            return
        }
        try {
            mqttClient.unsubscribe(topic)
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Disconnects, releases the client and forgets the topics.
     */
    fun destroy() {
        val mqttClient = client ?: return
        // The field is cleared before disconnecting, so concurrent subscribe or doConnection calls
        // find no client.
        client = null
        synchronized(topics) { topics.clear() }
        try {
            if (mqttClient.isConnected) {
                // Uses a quiesce time of 0 ms and waits at most 1000 ms for the disconnect.
                mqttClient.disconnectForcibly(0, 1000)
            }
            // A closed client cannot be reused; only init creates a new one.
            mqttClient.close(true)
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    private fun subscribe(topic: String) {
        val mqttClient = client ?: return
        if (!mqttClient.isConnected) {
            return
        }
        try {
            // QoS 1 is at-least-once delivery, so the same message may reach the bus twice.
            mqttClient.subscribe(topic, 1)
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }
}
