package unnamed

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * What an [OutcomeSource] body names: the notifications and in-app messages it came from.
 */
class SourceBody(
    var notificationIds: JSONArray = JSONArray(),
    var inAppMessagesIds: JSONArray = JSONArray()
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("notification_ids", notificationIds)
        .put("in_app_message_ids", inAppMessagesIds)

    override fun toString(): String =
        "SourceBody{notificationIds=$notificationIds, inAppMessagesIds=$inAppMessagesIds}"
}
