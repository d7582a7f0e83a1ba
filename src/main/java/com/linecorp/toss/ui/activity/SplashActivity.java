/*
 * After a fixed delay, decides from a stored first-run flag whether to go straight to the main
 * screen or show a four-page tutorial over the splash. onCreate posts the delayed message and
 * registers for push. TutorialHandler, which holds the activity weakly, then calls runNext. On a
 * first run, runNext fades out the splash layer, links the pager and the radio-button indicator in
 * both directions, and lets the last page's button clear the flag and move on. Term links on that
 * page push web view fragments onto the back stack, and onBackStackChanged turns paging off while
 * any of them is shown.
 */
package com.linecorp.toss.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.common.widget.ParallaxViewPager;
import com.linecorp.toss.ui.setting.SettingWebViewFragment;
import com.nhn.npush.NPushMessaging;

import java.lang.ref.WeakReference;

/**
 * Splash화면을 나타내는 activity. Push세팅 및 tutorial 기능을 포함한다.
 */
public class SplashActivity extends BaseFragmentActivity implements FragmentManager.OnBackStackChangedListener {
   /**
    * Marked unused; nothing in this class logs with it.
    */
   @SuppressWarnings("unused")
   private static final String TAG = SplashActivity.class.getSimpleName();

   /**
    * Time in milliseconds between onCreate and the call to runNext.
    */
   private static final long SPLASH_DELAY_TIME_IN_MS = 1500L;

   /**
    * Created with the activity itself, so the delayed message is tied to this instance; onDestroy
    * clears it.
    */
   private final TutorialHandler tutorialHandler = new TutorialHandler(this);
   /**
    * Assigned only in runNext's first-run branch, so it stays null when the tutorial is skipped.
    */
   private ParallaxViewPager tutorialViewPager;
   /**
    * Background layer that the pager receives through setLayer and scrolls along with its pages.
    */
   private HorizontalScrollView layer;
   /**
    * Stays true until the splash fade-out ends, blocking scrolling of the background layer during
    * the splash.
    */
   private boolean isDisableScrollView = true;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_splash);
      layer = (HorizontalScrollView) findViewById(R.id.layer0);
      layer.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so the scroll view never scrolls by hand while
            // the flag is set.
            return isDisableScrollView;
         }
      });

      // The message carries no data; handleMessage ignores its contents, and any delivered message
      // triggers runNext.
      tutorialHandler.sendMessageDelayed(new Message(), SPLASH_DELAY_TIME_IN_MS);

      // Runs on every launch, whether or not the tutorial will be shown.
      initPush();

   }

   @Override
   protected void onResume() {
      super.onResume();
      // Passing 0 for both animations turns off the activity transition; onPause does the same.
      overridePendingTransition(0, 0);
      // Registered only while resumed and removed in onPause, so back stack changes are handled
      // only in the foreground.
      getSupportFragmentManager().addOnBackStackChangedListener(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      getSupportFragmentManager().removeOnBackStackChangedListener(this);
      overridePendingTransition(0, 0);
   }

   @Override
   protected void onDestroy() {
      // A null token removes every pending message, so runNext cannot run after the activity is
      // destroyed.
      tutorialHandler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   @Override public void onBackStackChanged() {
      // Only addFragment adds entries. Tapping a term link makes the count 1 and turns paging off;
      // pressing back pops it to 0 and turns paging on again.
      int count = getSupportFragmentManager().getBackStackEntryCount();
      if (count == 0) {
         tutorialViewPager.setPagingEnabled(true);
      } else {
         tutorialViewPager.setPagingEnabled(false);
      }
   }

   /**
    * Static, so it holds no implicit reference to the activity, only the weak one below.
    */
   private static final class TutorialHandler extends Handler {
      private final WeakReference<SplashActivity> splashActivity;

      public TutorialHandler(SplashActivity splashActivity) {
         this.splashActivity = new WeakReference<SplashActivity>(splashActivity);
      }

      @Override
      public void handleMessage(Message msg) {
         // Null once the activity has been collected; the message is then dropped.
         SplashActivity splashActivity = this.splashActivity.get();
         if (splashActivity != null) {
            splashActivity.runNext();
         }
      }
   }

   private boolean isFirstRun() {
      // Defaults to true when the key was never stored, so the tutorial shows until the start
      // button writes false.
      return SharedPreferenceUtils.getPreferenceBoolean(this, "is_first", true);
   }

   private void runNext() {
      final boolean isFirstRun = isFirstRun();
      if (isFirstRun) {
         final View splashLayer = findViewById(R.id.splashLayer);
         // Fades the splash to transparent. When the fade ends, the splash is removed from layout
         // and the background layer may scroll.
         splashLayer.animate()
                 .alpha(0)
                 .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                       splashLayer.setVisibility(View.GONE);
                       isDisableScrollView = false;
                    }
                 });
         final RadioGroup tutorialIndicator = (RadioGroup) findViewById(R.id.tutorial_indicator);
         tutorialIndicator.setVisibility(View.VISIBLE);
         tutorialViewPager = (ParallaxViewPager) findViewById(R.id.tutorialViewPager);
         tutorialViewPager.setAdapter(new TutorialPagerAdapter(this));

         // Starting at alpha 0 and animating to 1 cross-fades the pager in while the splash fades
         // out.
         tutorialViewPager.setAlpha(0);
         tutorialViewPager.setVisibility(View.VISIBLE);
         tutorialViewPager.setLayer(layer);
         tutorialViewPager.animate().alpha(1);
         // Maps each indicator button to a page index. The fourth button hides the indicator,
         // since the last page has its own start button.
         tutorialIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               switch (checkedId) {
                  case R.id.tutorial_indicator_button1:
                     tutorialViewPager.setCurrentItem(0);
                     tutorialIndicator.setVisibility(View.VISIBLE);
                     break;
                  case R.id.tutorial_indicator_button2:
                     tutorialViewPager.setCurrentItem(1);
                     tutorialIndicator.setVisibility(View.VISIBLE);
                     break;
                  case R.id.tutorial_indicator_button3:
                     tutorialViewPager.setCurrentItem(2);
                     tutorialIndicator.setVisibility(View.VISIBLE);
                     break;
                  case R.id.tutorial_indicator_button4:
                     tutorialViewPager.setCurrentItem(3);
                     tutorialIndicator.setVisibility(View.GONE);
                     break;
               }
            }
         });

         tutorialViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
               // Assumes the indicator's children are in page order. Checking the button fires the
               // listener above, which sets the same page again.
               RadioButton radioButton = (RadioButton) tutorialIndicator.getChildAt(position);
               radioButton.setChecked(true);
               // Position 3 is the last of the adapter's four pages.
               if (position == 3) {
                  tutorialIndicator.setVisibility(View.GONE);
               } else {
                  tutorialIndicator.setVisibility(View.VISIBLE);
               }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
         });
      } else {
         startMainActivity();
      }
   }

   /**
    * Finishing the splash keeps it off the back stack, so back from MainActivity does not return
    * here.
    */
   private void startMainActivity() {
      finish();
      Intent intent = new Intent(SplashActivity.this, MainActivity.class);
      startActivity(intent);
   }

   private void initPush() {
      final String PUSH_APP_ID = TossApplication.getInstance().getString(R.string.push_app_id);
      // A failed registration is only logged; the splash flow goes on as usual.
      boolean success = NPushMessaging.register(this, PUSH_APP_ID, 16);
      if (!success) {
         TossLog.e("initPush", "npush register fail");
      }
   }

   /**
    * An inner class, so it can call the activity's getString, getSupportFragmentManager and
    * startMainActivity.
    */
   private final class TutorialPagerAdapter extends PagerAdapter {
      private LayoutInflater inflater;

      public TutorialPagerAdapter(Context context) {
         inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         View view;
         // Positions 0 to 3 match getCount; any other position throws.
         switch (position) {
            case 0:
               view = inflater.inflate(R.layout.tutorial_view_step1, container, false);
               break;
            case 1:
               view = inflater.inflate(R.layout.tutorial_view_step2, container, false);
               break;
            case 2:
               view = inflater.inflate(R.layout.tutorial_view_step3, container, false);
               break;
            case 3:
               view = inflater.inflate(R.layout.tutorial_view_step4, container, false);
               View tutorialStartButton = view.findViewById(R.id.tutorial_start_button);
               tutorialStartButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     // Written before leaving, so later launches take the startMainActivity branch
                     // in runNext.
                     SharedPreferenceUtils.putPreferenceValue(SplashActivity.this, "is_first", false);
                     SplashActivity.this.startMainActivity();
                  }
               });
               String agreeTermsMessage = getString(R.string.agree_terms);
               String tutorialTerms = getString(R.string.tutorial_terms);
               String tutorialPolicy = getString(R.string.tutorial_privacy);
               // Each link is placed by searching for its label in the full sentence. If the
               // sentence is "Agree to Terms and Privacy" and the terms label is "Terms", indexOf
               // gives 9, and the span covers 9 to 14.
               int indexOfTerms = agreeTermsMessage.indexOf(tutorialTerms);
               int indexOfPolicy = agreeTermsMessage.indexOf(tutorialPolicy);
               SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(agreeTermsMessage);
               // indexOf returns -1 when the label is not in the sentence; that link is then left
               // out instead of placing a span at a bad range.
               if (indexOfTerms != -1) {
                  spannableStringBuilder.setSpan(new ClickableSpan() {
                     @Override
                     public void onClick(View widget) {
                        Fragment urlFragment = SettingWebViewFragment.newInstance(getString(R.string.terms),
                              getString(R.string.url_terms_of_use));
                        addFragment(urlFragment);
                     }
                  }, indexOfTerms, indexOfTerms + tutorialTerms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
               }
               if (indexOfPolicy != -1) {

                  spannableStringBuilder.setSpan(new ClickableSpan() {
                     @Override
                     public void onClick(View widget) {
                        Fragment urlFragment = SettingWebViewFragment.newInstance(getString(R.string.policy),
                              getString(R.string.url_privacy_policy));
                        addFragment(urlFragment);
                     }
                  }, indexOfPolicy, indexOfPolicy + tutorialPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
               }
               TextView agreeTermsView = (TextView) view.findViewById(R.id.agree_terms);
               agreeTermsView.setText(spannableStringBuilder);
               // Without a link movement method, the TextView would not deliver taps to the
               // ClickableSpans.
               agreeTermsView.setMovementMethod(LinkMovementMethod.getInstance());
               agreeTermsView.setLinkTextColor(Color.WHITE);
               break;
            default:
               throw new IllegalArgumentException("invalid position: " + position);
         }
         // The page view itself is returned as the key, which isViewFromObject matches by
         // identity.
         container.addView(view);
         return view;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         // Gets the same view that instantiateItem returned, so removing it undoes the addView.
         container.removeView((View) object);
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         return view == object;
      }

      @Override
      public int getCount() {
         return 4;
      }

      /**
       * Adds the fragment over the tutorial in tutorial_privacy_host and pushes it onto the back
       * stack. Back therefore pops it with the pop animations, and onBackStackChanged sees the
       * count change.
       */
      private void addFragment(final Fragment newFragment) {
         FragmentManager fm = getSupportFragmentManager();
         final int animationEnter = R.anim.bottom_up;
         final int animationExit = R.anim.scale_down_and_fadeout;
         final int animationPopEnter = R.anim.scale_up_and_fadein;
         final int animationPopExit = R.anim.top_down;
         fm.beginTransaction()
                 .setCustomAnimations(animationEnter, animationExit, animationPopEnter, animationPopExit)
                 .add(R.id.tutorial_privacy_host, newFragment)
                 .addToBackStack(null)
                 .commit();
      }
   }
}
