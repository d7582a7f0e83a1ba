/*
 * A Gson converter that reads the whole body into a string and maps it to the requested type. It
 * then parses the same JSON again as TossServiceNotAvailableResponse, and when that response's
 * numeric code equals SERVICE_NOT_AVAILABLE it posts a ServerErrorInfo on the event bus. Any
 * exception while reading or parsing is logged and swallowed, so fromBody returns null instead of
 * throwing ConversionException.
 */
package com.linecorp.toss.support.network.retrofit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.toss.core.api.TossServiceNotAvailableResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.ui.common.EventBusProvider;

import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit.android.MainThreadExecutor;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

/**
 * JSON string으로 부터 POJO로 매핑하는 과정에서 체킹하는 로직이 필요한 곳입니다.<br/>
 * Retrofit을 사용하면서, Gson으로 부터 매핑하는 부분에서 JSONSyntax를 com.google.gson.JsonParseException가 발생할 경우,
 * Exception이 catch 시켜지지 않고, Throw되기 때무에 후처리가 가능하도록 만들기 위해서<br/>
 * customized된 GsonConverter입니다.<br/>
 * {@link #fromBody(TypedInput, java.lang.reflect.Type)} 처리<br/>
 */
public class SafetyGsonConverter extends GsonConverter {

    private static final String LOG_TAG = SafetyGsonConverter.class.getSimpleName();

    private final Gson gson;
    private final String charset;

    public SafetyGsonConverter(Gson gson, String charset) {
        super(gson, charset);
        this.gson = gson;
        this.charset = charset;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        InputStreamReader isr = null;
        String charset = this.charset;
        Object result = null;
        // A mime type such as "application/json; charset=ISO-8859-1" selects that charset; without
        // a charset parameter the constructor's charset is used.
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }

        try {
            isr = new InputStreamReader(body.in(), charset);

            // the body is read once so it can be parsed twice
            final String json = IOUtils.toString(isr);

            // result is set before the second parse, so if the second parse throws, the catch logs
            // the error and the first mapping is still returned.
            result = gson.fromJson(json, type);

            // TossServiceNotAvailableResponse 이라면, event post
            final Type TossServiceNotAvailableType = new TypeToken<TossServiceNotAvailableResponse>(){}.getType();
            final TossServiceNotAvailableResponse tossServiceNotAvailableResponse = gson.fromJson(json, TossServiceNotAvailableType);
            final int code = findCode(tossServiceNotAvailableResponse);
            if (code == ServerErrorUtil.TossServerErrorType.SERVICE_NOT_AVAILABLE.getType()) {
                // The post runs later on the Android main thread, not on the thread that is doing
                // the conversion.
                new MainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                         EventBusProvider.getInstance().post(new ServerErrorUtil.ServerErrorInfo(
                                 ServerErrorUtil.TossServerErrorID.RETROFIT_GSON_CONVERTER, 
                                 ServerErrorUtil.TossServerErrorType.SERVICE_NOT_AVAILABLE, "",
                                 "", tossServiceNotAvailableResponse));
                    }
                });
            }
        }
        catch (Exception e) {
            TossLog.w(LOG_TAG, "JSON Converting Error", e);
            // ignore
        }
        finally {
            IOUtils.closeQuietly(isr);
        }

        return result;
    }

    /**
     * Returns 0 when the response is null or its code is not numeric: "503" gives 503 and "abc"
     * gives 0. A value that isNumber accepts but createInteger rejects, such as "1.5", throws
     * NumberFormatException, which fromBody's catch logs.
     */
    private int findCode(TossServiceNotAvailableResponse tossServiceNotAvailableResponse) {
        int code = 0;
        if (tossServiceNotAvailableResponse != null && NumberUtils.isNumber(tossServiceNotAvailableResponse.getCode())) {
            code = NumberUtils.createInteger(tossServiceNotAvailableResponse.getCode());
        }
        return code;
    }
}
