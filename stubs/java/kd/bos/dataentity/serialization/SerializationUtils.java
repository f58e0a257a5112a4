// Stand-in of the host platform's JSON serialization, done by fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static Object fromJsonString(String text, Class<?> type) {
        return JSON.parseObject(text, type);
    }
}
