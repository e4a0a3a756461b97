package com.melvonix.android.framework.firebase;

import androidx.annotation.NonNull;

/**
 * Data API interface for Firebase Cloud Messaging push tokens and topics
 */
public interface FCMDataAPI {
    /**
     * For all implementations to refresh and send InstanceID token to your server
     */
    public void sendPushToken();

    /**
     * To save Firebase's instance ID token to storage
     * @param instanceIdToken   The instance id token
     */
    public void setInstanceIdToken(@NonNull String instanceIdToken);

    /**
     * Used with sendPushToken() for sending InstanceID token to your server
     * @return              The stored instance id token
     */
    public String getInstanceIdToken();

    /**
     * Subscribe topic to Firebase with topic name and locale
     * @param topicName     The topic name
     * @param locale        The locale of topic
     */
    public void subscribeToPushTopic(@NonNull String topicName, @NonNull String locale);
}
