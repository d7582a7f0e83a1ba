/*
 * Builds the suggested share title from the date range of the selected media: it finds the
 * earliest and latest taken time across checkedItems and hands both to
 * TossDateFormatter.createShareDate. Local items resolve their time through findValidTakenTime
 * against one shared current time; other items use their stored taken time.
 */
package com.linecorp.toss.ui.share;

import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.ui.common.TossDateFormatter;

import java.util.Date;
import java.util.List;

public class ShareTitleHintMaker {

    public String createHint(final List<TossMediaItem> checkedItems) {
        return createCheckedItemsDateFormat(checkedItems);
    }

    private String createCheckedItemsDateFormat(final List<TossMediaItem> checkedItems) {

        long startDateTimeInMs = 0;
        long endDateTimeInMs = 0;
        long nowTimeInMs = new Date().getTime();

        for (TossMediaItem each : checkedItems) {
            long takenDateTimeInMs;
            if (each instanceof LocalMediaItem) {
                LocalMediaItem localItem = (LocalMediaItem) each;
                takenDateTimeInMs = localItem.findValidTakenTime(nowTimeInMs);
            } else {
                takenDateTimeInMs = each.getTakenDateTimeInMs();
            }

            // The first item seeds both bounds, so times 300, 100, 200 give start 100 and end 300;
            // an empty list passes 0 for both.
            if (startDateTimeInMs == 0) {
                startDateTimeInMs = takenDateTimeInMs;
                endDateTimeInMs = takenDateTimeInMs;
            }

            if (startDateTimeInMs > takenDateTimeInMs) {
                startDateTimeInMs = takenDateTimeInMs;
            }

            if (endDateTimeInMs < takenDateTimeInMs) {
                endDateTimeInMs = takenDateTimeInMs;
            }
        }

        return TossDateFormatter.createShareDate(startDateTimeInMs, endDateTimeInMs);
    }
}
