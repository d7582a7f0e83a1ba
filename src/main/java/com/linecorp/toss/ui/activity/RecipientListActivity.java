/*
 * Shows the users of one shared album in a list. onCreate reads the share id and type from the
 * intent, sets the title by type, and requests the user list asynchronously. A non-empty result is
 * bound to a list adapter, while a request failure shows an error dialog. Closing uses a custom
 * exit animation.
 */
package com.linecorp.toss.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossShareAlbumGetUserList;
import com.linecorp.toss.core.share.ShareAlbumType;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.collage.RecipientListAdapter;
import com.linecorp.toss.ui.common.widget.TossTextView;
import com.nhncorp.nstatlog.ace.Ace;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecipientListActivity extends Activity {

  /**
   * onCreate reads the extra by its literal string, which equals this constant's value.
   */
  public static final String INTENT_SHARE_ID = "intent_share_id";
  public static final String INTENT_SHARE_TYPE = "intent_share_type";

  private TossHttpsApiClient httpsApiClient;
  private RecipientListAdapter adapter;
  private ListView listView;
  private TossTextView title;
  private ImageView closeBtn;
  private String shareId;
  private ShareAlbumType shareAlbumType;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recipient_list);

    Intent intent = getIntent();
    // The share id extra is read unconditionally, and whatever value it holds is turned into a
    // string with toString.
    shareId = intent.getExtras().get("intent_share_id").toString();
    shareAlbumType = (ShareAlbumType) intent.getSerializableExtra("intent_share_type");

    title = (TossTextView) findViewById(R.id.recipients_title);

    // With no type, the title keeps its layout default. SHARE_ALBUM shows the recipients label,
    // and any other type shows the sender label.
    if (shareAlbumType != null) {
      if (shareAlbumType == ShareAlbumType.SHARE_ALBUM) {
        title.setText(getResources().getString(R.string.recipients));
      } else {
        title.setText(getResources().getString(R.string.sender));
      }
    }

    closeBtn = (ImageView) findViewById(R.id.recipients_close_btn);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Ace.client().nClick("mytoss", "myt*r", "myt*r.close", "");
        finish();
      }
    });

    listView = (ListView) findViewById(R.id.recipients_listview);

    // MyTossRecipientList 설정
    httpsApiClient = TossApplication.getInstance().getApiClient();
    // The try catches exceptions thrown while starting the request; both this path and failure()
    // show the same dialog.
    try {
      httpsApiClient.requestShareAlbumGetUserList(shareId, new Callback<TossShareAlbumGetUserList>() {
        @Override
        public void success(TossShareAlbumGetUserList tossShareAlbumGetUserList, Response response) {
          if (tossShareAlbumGetUserList != null) {
            List<TossShareAlbumGetUserList.TossShareAlbumGetUserListItem> tossShareAlbumGetUserListItems = tossShareAlbumGetUserList.getResult();

            // A null or empty list leaves the list view without an adapter, and no error is shown.
            if (!CollectionUtils.isEmpty(tossShareAlbumGetUserListItems)) {
              adapter = new RecipientListAdapter(RecipientListActivity.this, tossShareAlbumGetUserListItems);
              listView.setAdapter(adapter);
            }
          }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
          showLoadError();
        }
      });
    } catch (Exception e) {
      showLoadError();
    }
  }

  private void showLoadError() {
    // Skips the dialog once the activity is finishing, because a dialog on a finishing activity
    // may fail to show.
    if (!isFinishing()) {
      new AlertDialog.Builder(this).setMessage(getString(R.string.error_no_internet_description))
          .setPositiveButton(getString(R.string.ok), null).show();
    }
  }

  @Override
  public void finish() {
    super.finish();

    // Set after super.finish so the close button and the back key both use this transition.
    overridePendingTransition(R.anim.scale_up_and_fadein, R.anim.top_down);
  }
}
