/*
 * Returns a new HashMap holding the boxed type under "type" and the content under "message".
 */
package app.message;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageBuilder {
    public static Map buildMessage(int type, String content) {
        Map message = new HashMap();
        message.put("type", type);
        message.put("message", content);
        return message;
    }
}
