/*
 * Builds the map-shaped answer the services return. ok() gives success true with errCode "0"; the
 * error factories give success false with errCode "500" unless a code is passed, and error()
 * carries an empty msg. put adds entries to one data map. buildMap copies the four values into a
 * new map but shares that data map, so a put after building shows in maps already built.
 */
package kd.ssc.hstc.common.mservice.resp;

import java.util.HashMap;
import java.util.Map;

/**
 * 微服务响应: success, errCode, msg and the data map that put fills.
 */
public class MsResponse {

    private final boolean success;
    private final String errCode;
    private String msg;
    private final Map<String, Object> data = new HashMap<>();

    private MsResponse(boolean success, String errCode, String msg) {
        this.success = success;
        this.errCode = errCode;
        this.msg = msg;
    }

    public static MsResponse ok() {
        return new MsResponse(true, "0", "success");
    }

    public static MsResponse error() {
        return error("");
    }

    public static MsResponse error(String msg) {
        return error("500", msg);
    }

    public static MsResponse error(String errCode, String msg) {
        return new MsResponse(false, errCode, msg);
    }

    public MsResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public MsResponse put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Map<String, Object> buildMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", success);
        map.put("errCode", errCode);
        map.put("msg", msg);
        map.put("data", data);
        return map;
    }
}
