/*
 * Shows a maintenance notice built from intent extras: a title, a message, and a time window given
 * as epoch milliseconds. A window that starts and ends on the same day shows the full start date
 * and time, then only the end time. Other windows show both full dates on two lines. The button
 * returns to MainActivity's timeline, and back sends the whole task to the background instead of
 * closing this screen.
 */
package com.linecorp.toss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.common.widget.TossTextView;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class ServerMaintenanceActivity extends Activity {

  public static final String INTENT_DATA_TITLE = "server_maintenance_activity_intent_data_title";
  public static final String INTENT_DATA_MESSAGE = "server_maintenance_activity_intent_data_message";
  public static final String INTENT_DATA_START_TIME = "server_maintenance_activity_intent_data_start_time";
  public static final String INTENT_DATA_END_TIME = "server_maintenance_activity_intent_data_end_time";

  private String title;
  private String message;
  /**
   * Epoch milliseconds; 0 when the extra is missing.
   */
  private long startTime;
  private long endTime;

  private boolean isNewLineCharacter;

  private LinearLayout goToTimeLineBtn;
  private TossTextView titleTextView;
  private TossTextView messageTextView;
  private TossTextView timeTextView;

  @Override protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_server_maintenance);

    initIntentData();


    titleTextView = (TossTextView) findViewById(R.id.server_maintenance_title);
    messageTextView = (TossTextView) findViewById(R.id.server_maintenance_message);
    timeTextView = (TossTextView) findViewById(R.id.server_maintenance_time);

    titleTextView.setText(title);
    messageTextView.setText(message);

    int formatFlag = android.text.format.DateUtils.FORMAT_SHOW_TIME;
    Date startDate = new Date(startTime);
    Date endDate = new Date(endTime);

    // isSameDay compares calendar day, month and year in the default time zone.
    if(DateUtils.isSameDay(startDate, endDate)){
      // Formatted with the time-only flag, before the flags are widened for the start value.
      String end = android.text.format.DateUtils.formatDateTime(this, endTime, formatFlag);

      // Adds year, date and abbreviated month, so a same-day window reads as a full start date and
      // time, then "~", then only the end time.
      formatFlag |= android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_SHOW_DATE
          | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
      String start = android.text.format.DateUtils.formatDateTime(this, startTime, formatFlag);

      timeTextView.setText(start + " ~ " + end);

    }else{
      // Both ends get the full date flags because they fall on different days.
      formatFlag |= android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_SHOW_DATE
          | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
      String start = android.text.format.DateUtils.formatDateTime(this, startTime, formatFlag);
      String end = android.text.format.DateUtils.formatDateTime(this, endTime, formatFlag);

      // The newline puts the end date on its own line below the start.
      timeTextView.setText(" "+ start + " ~\n" + end);
    }


    goToTimeLineBtn = (LinearLayout) findViewById(R.id.server_maintenance_go_to_timeline_btn);

    goToTimeLineBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(ServerMaintenanceActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and finishes every
        // activity above it, this one included. MainActivity then gets the intent in onNewIntent,
        // where the timeline extra selects that page.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.INTENT_EXECUTE_TIMELINE, true);
        startActivity(intent);
      }
    });
  }

  @Override public void onBackPressed() {
    // Moves the whole task to the background and leaves this screen on top, so back does not
    // reveal the screens under it.
    moveTaskToBack(true);
  }

  private void initIntentData() {
    Intent intent = getIntent();
    intent.getData();

    if(intent != null){
      title = intent.getStringExtra(INTENT_DATA_TITLE);
      message = intent.getStringExtra(INTENT_DATA_MESSAGE);
      // A missing extra gives 0, which formats as the epoch start.
      startTime = intent.getLongExtra(INTENT_DATA_START_TIME, 0);
      endTime = intent.getLongExtra(INTENT_DATA_END_TIME, 0);
    }
  }

}
