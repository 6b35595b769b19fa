// Stand-in for the platform's JSON serialization; hands on to druid's JSONUtils.
package kd.bos.dataentity.serialization;

import com.alibaba.druid.support.json.JSONUtils;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSONUtils.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return type.cast(JSONUtils.parse(json));
    }
}
