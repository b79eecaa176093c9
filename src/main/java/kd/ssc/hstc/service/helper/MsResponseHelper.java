/*
 * Wraps a service body so that its run time is logged and an Exception it throws becomes a
 * response map. The one-argument form delegates to the two-argument form with a handler that logs
 * and returns an error map. The two-argument form runs the supplier and hands a caught Exception
 * to the given function. It logs the elapsed milliseconds in finally, whether the body returned or
 * threw.
 */
package kd.ssc.hstc.service.helper;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.hstc.common.mservice.resp.MsResponse;

/**
 * 服务响应帮助类
 */
public class MsResponseHelper {

    private static final Log LOGGER = LogFactory.getLog(MsResponseHelper.class);

    /**
     * 服务调用包装器
     */
    public static Map<String, Object> callService(Supplier<Map<String, Object>> supplier) {
        return callService(supplier, (exception -> {
            LOGGER.error(exception);
            return MsResponse.error().buildMap();
        }));
    }

    public static Map<String, Object> callService(Supplier<Map<String, Object>> supplier, Function<Exception, Map<String, Object>> func) {
        long start = System.currentTimeMillis();

        LOGGER.info("------------- hstc mservice start -------------");

        try {
            return supplier.get();
        } catch (Exception exception) {
            return func.apply(exception);
        } finally {
            LOGGER.info("------------- hstc mservice stop. use time:{} ms -------------", (System.currentTimeMillis() - start));
        }
    }

}
