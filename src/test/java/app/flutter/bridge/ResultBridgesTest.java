/*
 * Checks that four result-callback bridges each pass their onResult value to a
 * MethodChannel.Result as success. The fake result records a success as the raw value, and an
 * error or notImplemented as a marker string. One list comparison therefore proves that every
 * bridge called success, in order, with its own value.
 */
package app.flutter.bridge;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import io.flutter.plugin.common.MethodChannel;

public class ResultBridgesTest {
    @Test
    public void eachBridgeHandsItsValueToTheResult() {
        List<Object> answers = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                answers.add(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add("error " + code);
            }

            @Override
            public void notImplemented() {
                answers.add("not implemented");
            }
        };
        new BoolResultCallback(result).onResult(true);
        new BoolResultCallbackB(result).onResult(false);
        new FocusResultCallbackA(result).onResult(7);
        new FocusResultCallbackB(result).onResult(-1);
        // A value of -1 is forwarded as an ordinary result, not turned into an error.
        assertEquals(Arrays.asList(true, false, 7, -1), answers);
    }
}
