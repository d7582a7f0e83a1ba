/*
 * Slides a header and/or footer view off screen as the list scrolls down, and back on as it
 * scrolls up, by the distance scrolled. onScroll estimates the list's absolute scroll offset and
 * turns the change since the last call into a running offset for each view, clamped to that view's
 * range, which it applies as translationY. When scrolling stops and snapping is on,
 * onScrollStateChanged moves a half-shown view fully in or out. The type chosen at construction
 * decides which views move, and both callbacks share the running offsets.
 */
package com.linecorp.toss.ui.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener
{
    /**
     * The clamps treat this as a negative distance: with -100 the header slides up by at most
     * 100px, and headerDiffTotal stays within [minHeaderTranslation, 0].
     */
    private final int minHeaderTranslation;
    private final View header;
    private int prevScrollY;
    private int headerDiffTotal;

    /**
     * The footer offset is stored negated. It ranges over [-minFooterTranslation, 0] and the
     * footer's translationY is its negation, so with minFooterTranslation 80 a fully hidden footer
     * has footerDiffTotal -80 and translationY 80.
     */
    private int footerDiffTotal;
    private final View footer;
    private final int minFooterTranslation;

    /**
     * Heights of list positions, recorded when each position was the first visible child; they are
     * used to rebuild the absolute scroll offset.
     */
    private SparseIntArray listViewItemHeights;

    /**
     * Stays false until setCanSlideInIdleScrollState(true) is called, so by default the views stay
     * wherever scrolling left them.
     */
    private boolean canSlideInIdleScrollState;

    private final QuickReturnType quickReturnType;

    public QuickReturnListViewOnScrollListener(QuickReturnType quickReturnType, View header, int minHeaderTranslation,
                                               View footer, int minFooterTranslation)
    {
        this.quickReturnType = quickReturnType;
        this.header = header;
        this.minHeaderTranslation = minHeaderTranslation;

        this.footer = footer;
        this.minFooterTranslation = minFooterTranslation;

        listViewItemHeights = new SparseIntArray();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (scrollState == SCROLL_STATE_IDLE && canSlideInIdleScrollState)
        {
            // The halfway points decide which way a view snaps. With minHeaderTranslation -100,
            // midHeader is 50: an offset of -30 snaps back to 0, while -70 snaps to -100. A view
            // that is already fully in or fully out matches neither branch.
            int midHeader = (-minHeaderTranslation) / 2;
            int midFooter = minFooterTranslation / 2;

            switch (quickReturnType)
            {
                case HEADER:
                    if (-headerDiffTotal > 0 && -headerDiffTotal < midHeader)
                    {
                        header.setTranslationY(0);
                        headerDiffTotal = 0;
                    }
                    else if (-headerDiffTotal < -minHeaderTranslation && -headerDiffTotal >= midHeader)
                    {
                        header.setTranslationY(minHeaderTranslation);
                        headerDiffTotal = minHeaderTranslation;
                    }
                    break;
                case FOOTER:
                    if (-footerDiffTotal > 0 && -footerDiffTotal < midFooter)
                    {
                        footer.setTranslationY(0);
                        footerDiffTotal = 0;
                    }
                    else if (-footerDiffTotal < minFooterTranslation && -footerDiffTotal >= midFooter)
                    {
                        footer.setTranslationY(minFooterTranslation);
                        footerDiffTotal = -minFooterTranslation;
                    }
                    break;
                // The header and footer snap independently, so one view may snap in while the
                // other snaps out.
                case BOTH:
                    if (-headerDiffTotal > 0 && -headerDiffTotal < midHeader)
                    {
                        header.setTranslationY(0);
                        headerDiffTotal = 0;
                    }
                    else if (-headerDiffTotal < -minHeaderTranslation && -headerDiffTotal >= midHeader)
                    {
                        header.setTranslationY(minHeaderTranslation);
                        headerDiffTotal = minHeaderTranslation;
                    }

                    if (-footerDiffTotal > 0 && -footerDiffTotal < midFooter)
                    {
                        footer.setTranslationY(0);
                        footerDiffTotal = 0;
                    }
                    else if (-footerDiffTotal < minFooterTranslation && -footerDiffTotal >= midFooter)
                    {
                        footer.setTranslationY(minFooterTranslation);
                        footerDiffTotal = -minFooterTranslation;
                    }
                    break;
                case TWITTER:
                    if (-headerDiffTotal > 0 && -headerDiffTotal < midHeader)
                    {
                        header.setTranslationY(0);
                        headerDiffTotal = 0;
                    }
                    else if (-headerDiffTotal < -minHeaderTranslation && -headerDiffTotal >= midHeader)
                    {
                        header.setTranslationY(minHeaderTranslation);
                        headerDiffTotal = minHeaderTranslation;
                    }

                    if (-footerDiffTotal > 0 && -footerDiffTotal < midFooter)
                    {
                        footer.setTranslationY(0);
                        footerDiffTotal = 0;
                    }
                    else if (-footerDiffTotal < minFooterTranslation && -footerDiffTotal >= midFooter)
                    {
                        footer.setTranslationY(minFooterTranslation);
                        footerDiffTotal = -minFooterTranslation;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        int scrollY = getScrollY(view);
        // A negative diff means the content moved toward its end (scrolling down). For example,
        // prevScrollY 300 and scrollY 350 give a diff of -50.
        int diff = prevScrollY - scrollY;

        if (diff != 0)
        {
            switch (quickReturnType)
            {
                case HEADER:
                    // Adding a negative diff can never exceed 0, so only the lower clamp is needed
                    // here. Example with min -100: an offset of -20 and a diff of -50 give -70; a
                    // later diff of +90 gives min(max(20, -100), 0) = 0.
                    if (diff < 0)
                    {
                        headerDiffTotal = Math.max(headerDiffTotal + diff, minHeaderTranslation);
                    }
                    else
                    {
                        headerDiffTotal = Math.min(Math.max(headerDiffTotal + diff, minHeaderTranslation), 0);
                    }

                    header.setTranslationY(headerDiffTotal);
                    break;
                case FOOTER:
                    if (diff < 0)
                    {
                        footerDiffTotal = Math.max(footerDiffTotal + diff, -minFooterTranslation);
                    }
                    else
                    {
                        footerDiffTotal = Math.min(Math.max(footerDiffTotal + diff, -minFooterTranslation), 0);
                    }

                    footer.setTranslationY(-footerDiffTotal);
                    break;
                case BOTH:
                    if (diff < 0)
                    {
                        headerDiffTotal = Math.max(headerDiffTotal + diff, minHeaderTranslation);
                        footerDiffTotal = Math.max(footerDiffTotal + diff, -minFooterTranslation);
                    }
                    else
                    {
                        headerDiffTotal = Math.min(Math.max(headerDiffTotal + diff, minHeaderTranslation), 0);
                        footerDiffTotal = Math.min(Math.max(footerDiffTotal + diff, -minFooterTranslation), 0);
                    }

                    header.setTranslationY(headerDiffTotal);
                    footer.setTranslationY(-footerDiffTotal);
                    break;
                case TWITTER:
                    if (diff < 0)
                    {
                        // Each view starts hiding only once the content has scrolled past that
                        // view's size, so near the top of the list both views stay shown while
                        // scrolling down.
                        if (scrollY > -minHeaderTranslation)
                        {
                            headerDiffTotal = Math.max(headerDiffTotal + diff, minHeaderTranslation);
                        }

                        if (scrollY > minFooterTranslation)
                        {
                            footerDiffTotal = Math.max(footerDiffTotal + diff, -minFooterTranslation);
                        }
                    }
                    else
                    {
                        headerDiffTotal = Math.min(Math.max(headerDiffTotal + diff, minHeaderTranslation), 0);
                        footerDiffTotal = Math.min(Math.max(footerDiffTotal + diff, -minFooterTranslation), 0);
                    }

                    header.setTranslationY(headerDiffTotal);
                    footer.setTranslationY(-footerDiffTotal);
                    break;
                default:
                    break;
            }
        }
        // Saved on every call, including when diff is zero, so the next diff is measured from this
        // position.
        prevScrollY = scrollY;
    }

    /**
     * Estimates the list's offset in pixels: the hidden part of the first visible child plus the
     * recorded heights of all earlier positions. A position that was never recorded adds 0,
     * because SparseIntArray.get defaults to 0, so the result counts only heights already seen.
     */
    private int getScrollY(AbsListView lv)
    {
        int scrollY = 0;

        View firstChild = lv.getChildAt(0);
        if (null != firstChild)
        {
            int firstVisiblePosition = lv.getFirstVisiblePosition();
            // A child scrolled partly off has a top of zero or less, so its negation is the hidden
            // part. A positive top is clamped to 0 below.
            scrollY = -firstChild.getTop();
            listViewItemHeights.put(lv.getFirstVisiblePosition(), firstChild.getHeight());

            if (scrollY < 0)
            {
                scrollY = 0;
            }

            for (int i = 0; i < firstVisiblePosition; ++i)
            {
                scrollY += listViewItemHeights.get(i);
            }
        }

        return scrollY;
    }

    public void setCanSlideInIdleScrollState(boolean canSlideInIdleScrollState)
    {
        this.canSlideInIdleScrollState = canSlideInIdleScrollState;
    }

    public static enum QuickReturnType
    {
        HEADER, FOOTER, BOTH, GOOGLE_PLUS, TWITTER
    }
}
