/*
 * Sends a share link to chosen contacts through two channels: LINE friends get a templated event
 * through the LINE SDK, and phone contacts get a prefilled SMS compose screen. Localized strings
 * are read once in the constructor and reused by both paths. The LINE path is two chained async
 * calls: getMyProfile supplies the sender's display name, and only after it returns is postEvent
 * sent; failures are only logged and counted through Ace. The SMS path passes each number through
 * StringStripUtils.stripNonDigits, joins the numbers with a device-specific separator, builds a
 * locale-shaped body and starts the composer only if some activity can handle it.
 */
package com.linecorp.toss.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.linecorp.toss.R;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.support.util.StringStripUtils;
import com.nhncorp.nstatlog.ace.Ace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.model.PostEventResult;
import jp.line.android.sdk.model.Profile;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ShareMessageSender {
    private final String TAG = ShareMessageSender.class.getSimpleName();
    private final String description1;
    private final String description2;
    private final String smsDescription1;
    private final String smsDescription2;
    private final String smsDescription3;
    private final Locale thailandLocale;
    private static final String SPACE = " ";
    private static final String DOT_DOT_DOT = "\u2026";

    public ShareMessageSender(Context context) {
        this.description1 = context.getString(R.string.sender_shared_album_1);
        this.description2 = context.getString(R.string.sender_shared_album_2);
        this.smsDescription1 = context.getString(R.string.sms_shared_album_1);
        this.smsDescription2 = context.getString(R.string.sms_shared_album_2);
        this.smsDescription3 = context.getString(R.string.sms_shared_album_3);
        this.thailandLocale = new Locale("th", "TH");
    }

    /**
     * Recipients are identified by each contact's user key, collected into an array in list order
     * before any network call so the listener can capture it.
     */
    public void sendLineMessage(final Context context, final List<Contact> lineFriends, final String shareTitle, String shareUrl) {
        List<String> lineMids = new ArrayList<String>(lineFriends.size());
        for (Contact each : lineFriends) {
            lineMids.add(each.getUserKey());
        }
        final String[] lineMidArray = lineMids.toArray(new String[lineMids.size()]);
        final ApiClient lineApiClient = LineSdkContextManager.getSdkContext().getApiClient();
        lineApiClient.getMyProfile(new ApiRequestFutureListener<Profile>() {
            @Override
            public void requestComplete(ApiRequestFuture<Profile> future) {
                // A channel API error is passed to the shared handler, and the response is still
                // read afterwards; a null profile ends the flow without posting anything.
                if (ServerErrorUtil.isCannelApiError(context, future)) {
                    ServerErrorUtil.channelApiErrorHandler(future.getCause());
                }
                Profile profile = future.getResponseObject();
                if (profile != null) {
                    int toChannel = 0;      // LINE channel id
                    String eventType = "YOUR_EVENT_TYPE";
                    Map<String, Object> textParamsMap = new HashMap<String, Object>();
                    // These keys fill the SHARE_LINK_MESSAGE template: the sender's LINE display
                    // name, the album title and the two sender_shared_album strings.
                    textParamsMap.put("userName", profile.displayName);
                    textParamsMap.put("shareName", shareTitle);
                    textParamsMap.put("description1", description1);
                    textParamsMap.put("description2", description2);

                    Map<String,Object> linkUrlParams = new HashMap<String, Object>();
                    linkUrlParams.put("webLinkUrl", shareUrl);

                    Map<String, Object> content = new HashMap<String, Object>();
                    content.put("templateId", "SHARE_LINK_MESSAGE");
                    content.put("textParams", textParamsMap);
                    content.put("linkUriParams", linkUrlParams);
                    // The same map is passed as both the content and the push payload.
                    Map<String, Object> push = content;
                    lineApiClient.postEvent(lineMidArray, toChannel, eventType, content, push, new ApiRequestFutureListener<PostEventResult>() {
                        @Override
                        public void requestComplete(ApiRequestFuture<PostEventResult> future) {
                            // Only SUCCESS with an empty failedMids array is silent; partial
                            // failure, FAILED and every other status each record the same
                            // err.linemessage click and an error log told apart by its suffix.
                            switch (future.getStatus()) {
                                case SUCCESS:
                                    PostEventResult result = future.getResponseObject();
                                    String[] failedMids = result.failedMids;
                                    if (ArrayUtils.isNotEmpty(failedMids)) {
                                        Ace.client().nClick("Error", "err", "err.linemessage", "");
                                        TossLog.e(TAG, "send line message error : failedMids");
                                    }
                                    break;
                                case FAILED:
                                    Ace.client().nClick("Error", "err", "err.linemessage", "");
                                    TossLog.e(TAG, "send line message error : FAILED");
                                    break;
                                default:
                                    Ace.client().nClick("Error", "err", "err.linemessage", "");
                                    TossLog.e(TAG, "send line message error : DEFAULT");
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Recipients without a phone number are dropped before the smsto: URI is built, and
     * exit_on_sent is set so the composer may return after sending; requestcode comes back to the
     * caller's onActivityResult.
     */
    public void startSmsActivity(Activity activity, int requestcode, final List<Contact> localContacts, String primaryTitle, String shortLink) {
        final List<String> smsNumbers = extractOnlyNumber(localContacts);
        String address = createSmsAddress(smsNumbers);
        String sharedDesc = createSmsMessage(primaryTitle, shortLink);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + address));
        smsIntent.putExtra("sms_body", sharedDesc);
        smsIntent.putExtra("exit_on_sent", true);

        // If no activity resolves the intent, starting it would throw ActivityNotFoundException,
        // so in that case nothing happens.
        if (isCallable(activity, smsIntent)) {
            activity.startActivityForResult(smsIntent, requestcode);
        }
    }

    private List<String> extractOnlyNumber(final List<Contact> localContacts) {
        final List<String> recipients = new ArrayList<String>();
        for (Contact each : localContacts) {
            Contact.PhoneNumber phoneNumber = each.getPhoneNumber();
            if (phoneNumber != null) {
                recipients.add(StringStripUtils.stripNonDigits(phoneNumber.getNumber()));
            }
        }
        return recipients;
    }

    /**
     * The body is the nickname, two sms_shared_album strings, the short link and a closing string;
     * the default locale chooses the spacing and whether the nickname is shortened.
     */
    private String createSmsMessage(final String nickname, final String shortLink) {
        Locale currentLocale = Locale.getDefault();
        String shareDescription;

        // Japan, Korea and Thailand match on language and country together, so a plain ja locale
        // falls to the default branch, while Chinese matches any zh locale whatever its country.
        if (Locale.JAPAN.equals(currentLocale)) {
            // Japanese cuts the nickname to 6 characters and joins it and both descriptions
            // without spaces; Korean cuts to 5 and spaces every part; Chinese cuts to 10 without
            // spaces; Thai keeps the full nickname and joins only the two descriptions without a
            // space.
            shareDescription = abbreviate(nickname, 6) + smsDescription1 + smsDescription2 + SPACE + shortLink + SPACE + smsDescription3;
        } else if (Locale.KOREA.equals(currentLocale)) {
            shareDescription = abbreviate(nickname, 5) + SPACE + smsDescription1 + SPACE + smsDescription2 + SPACE + shortLink +SPACE + smsDescription3;
        } else if (Locale.CHINESE.getLanguage().equals(currentLocale.getLanguage())) {
            shareDescription = abbreviate(nickname, 10) + smsDescription1 + smsDescription2 + SPACE + shortLink + SPACE + smsDescription3;
        } else if (thailandLocale.equals(currentLocale)) {
            shareDescription = nickname + SPACE + smsDescription1 + smsDescription2 + SPACE + shortLink +SPACE + smsDescription3;
        } else {
            shareDescription = nickname + SPACE + smsDescription1 + SPACE + smsDescription2 + SPACE + shortLink +SPACE + smsDescription3;
        }

        return shareDescription;
    }

    private String abbreviate(String str, int maxWidth) {
        // Counts UTF-16 chars, not code points: with maxWidth 6, a 9-character name becomes its
        // first 6 characters plus one ellipsis character, 7 in total, while a 6-character name is
        // returned unchanged; StringUtils.length treats null as 0, so null is returned as is.
        return StringUtils.length(str) > maxWidth ? StringUtils.substring(str, 0, maxWidth) + DOT_DOT_DOT : str;
    }

    private boolean isCallable(final Context context, final Intent smsIntent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(smsIntent, 0);
        return !activities.isEmpty();
    }

    private String createSmsAddress(List<String> toNumbers) {
        // With numbers 0101 and 0102 this yields 0101;0102, or 0101,0102 on the two listed models;
        // an empty list gives an empty address.
        return TextUtils.join(findSmsSeparatorBySupportModel(), toNumbers);
    }

    private String findSmsSeparatorBySupportModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String result = ";";

        // A blank Build.MODEL skips the manufacturer check and keeps the semicolon.
        if (StringUtils.isEmpty(model)) {
            // is default value
            return result;
        }

        // some Samsung models expect a comma between recipients
        if (manufacturer.toLowerCase().contains("samsung") && (model.equalsIgnoreCase("SHW-M130K") || model.equalsIgnoreCase("SHW-M250K"))) {
            return ",";
        }

        return result;
    }
}
