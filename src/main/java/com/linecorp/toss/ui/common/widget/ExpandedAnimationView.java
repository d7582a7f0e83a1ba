/*
 * Shows one image that grows from a small rectangle to fill this container and shrinks back, while
 * this container's background fades between transparent and opaque black. zoomIn first sizes the
 * inner image view to the start rectangle and waits for a layout pass before animating. zoomOut
 * and drag then animate from the full bounds to a target rectangle. Each animation moves the view,
 * changes its clip size, and changes the scale and offset that onDraw uses to draw the drawable.
 * At most one animator runs at a time, and the listener hears when each zoom starts and ends.
 */
package com.linecorp.toss.ui.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.animation.RectEvaluator;
import com.linecorp.toss.ui.CompatibilitySupport;

public class ExpandedAnimationView extends FrameLayout {
	
	/**
	 * The background animates between these two values: fully transparent at the start of zoomIn
	 * and opaque black at its end, then the reverse in zoomOut.
	 */
	private static final int BACKGROUND_COLOR_INIT = Color.parseColor("#00000000");
    private static final int BACKGROUND_COLOR_FINAL = Color.parseColor("#ff000000");

	private static final String TAG = ExpandedAnimationView.class.getSimpleName();
	
	/**
	 * zoomIn reports through the first pair of callbacks. Both zoomOut and drag report through the
	 * zoom-out pair.
	 */
	public interface ExpandedAnimationListener {
    	public void onZoomInAnimationStart();
    	public void onZoomInAnimationEnd();
    	public void onZoomOutAnimationStart();
    	public void onZoomOutAnimationEnd();
    }
	
	public ExpandedAnimationView (Context context) {
		super(context);
		init();
	}
	
	public ExpandedAnimationView (Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ExpandedAnimationView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * This is the only child of the container, and reset replaces it.
	 */
	private ZoomImageView zoomImageView;
	
	/**
	 * This may be null. Every callback site checks for null before calling it.
	 */
	private ExpandedAnimationListener expandedAnimationListener;
	
	private void init() {
		setClickable(false);
		zoomImageView = new ZoomImageView(getContext());
    	addView(zoomImageView);
	}
	
	/**
	 * Discards the image view, along with its drawable and animated state, and adds a fresh one
	 * whose scale is back to -1. Callers must fetch the new view through getImageView before
	 * setting a drawable again.
	 */
	public void reset() {
		removeAllViews();
		init();
	}
	
	/**
	 * Callers set the drawable on this view. Every zoom and drag reads the drawable's intrinsic
	 * size, so a drawable must be set before any of them is called.
	 */
	public ImageView getImageView() {
		return zoomImageView;
    }
	
	/**
	 * Set the listener to listen event on ExpandedAnimationView
	 * @param expandedAnimationListener A related listener to be added
	 */	
	public void setExpandedAnimationListener(ExpandedAnimationListener expandedAnimationListener) {
		this.expandedAnimationListener = expandedAnimationListener;
	}
	
	/**
	 * startRect is taken in window coordinates. The inner zoomIn subtracts this container's global
	 * offset from it, changing the caller's Rect in place.
	 */
	public void zoomIn(final Rect startRect) {
		// Sizing the image to the start rectangle makes the first layout show it at thumbnail
		// size.
		LayoutParams params = new LayoutParams(startRect.width(), startRect.height());
        zoomImageView.setLayoutParams(params);
		// Waits for a layout pass so that the container's visible rectangle is final before the
		// animation's end bounds are measured.
		zoomImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				CompatibilitySupport.removeOnGlobalLayoutListener(getViewTreeObserver(), this);
				// Passes this container so that its visible rectangle becomes the end bounds,
				// which zoomOut later reuses as its start.
				zoomImageView.zoomIn(ExpandedAnimationView.this, startRect);
			}
		});
	}
	
	/**
	 * Starts from the full-bounds rectangle recorded by the last zoomIn, so zoomIn must have run
	 * first. endRect is in this container's own coordinates, because no offset is applied to it.
	 */
	public void zoomOut(Rect endRect) {
		zoomImageView.zoomOut(endRect);
	}
	
	public void drag(Rect endRect) {
		// Starts from this container's current size at its own origin. Unlike zoomOut, it runs no
		// background fade.
		Rect startRect = new Rect(0, 0, getWidth(), getHeight());
		zoomImageView.drag(startRect, endRect);
	}
	
	private final class ZoomImageView extends ImageView {

		/**
		 * -1 marks "not yet animated", so onDraw falls back to ImageView's normal drawing. Once an
		 * animation has set it, custom drawing stays in effect.
		 */
		private float scale;
		/**
		 * The translation is applied after scaling. The drawable point (x, y) lands at
		 * (x*scale+dx, y*scale+dy).
		 */
		private float dx;
		private float dy;
		
		private Matrix matrix;
        /**
         * Only its width and height are read in onDraw. The view's position comes from the
         * animated View.X and View.Y.
         */
        private Rect clipRect;
        
        /**
         * Holds the container's visible bounds in its own coordinates, for example
         * (0,0,1080,1845). zoomIn records it and zoomOut starts from it.
         */
        private Rect parentViewRect;
		
		public ZoomImageView(Context context) {
			super(context);
			this.scale = -1;
			this.dx = 0;
			this.dy =0;
			init();
		}
		
		public ZoomImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.scale = -1;
			this.dx = 0;
			this.dy = 0;
			init();
		}
		
		public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.scale = -1;
			this.dx = 0;
			this.dy = 0;
			init();
		}
		
		private void init() {
			setClickable(false);
			matrix = new Matrix();
			clipRect = new Rect();
			// This fit is used only while scale is still -1.
			setScaleType(ScaleType.FIT_CENTER);
		}
		    
		@Override
    	protected void onDraw(Canvas canvas) {
			Drawable drawable = getDrawable();
            if (drawable != null) {
            	if (this.scale == -1) {
        			super.onDraw(canvas);
            	}
            	else {
            		// Clips to the animated size at the view's origin. Since the view itself is
            		// moved to the rectangle's left and top, the visible part equals the
            		// interpolated rectangle.
            		canvas.clipRect(0, 0, this.clipRect.width(), this.clipRect.height());
            		matrix.setScale(this.scale, this.scale);
                	// The offsets are cut to whole pixels, which is why calculateScaleParams adds
                	// 0.5 to round them.
                	matrix.postTranslate((int) this.dx, (int) this.dy);
                	canvas.concat(matrix);
                	drawable.draw(canvas);
            	}
            }
        }
		
		@Override
		protected void onDetachedFromWindow() {
			// Stops the animator so that it no longer sets properties on a view that has left the
			// window.
			if (currentAnimator != null) {
                currentAnimator.cancel();
            }
			super.onDetachedFromWindow();
		}
		
		/**
		 * This is null when no animation is running. The cancel and end callbacks clear it, and
		 * zoomIn refuses to start while it is set.
		 */
		private Animator currentAnimator;
		
		/**
		 * Goes from a fit-center view of the full bounds to a center-crop of endRect, reporting
		 * through the zoom-out callbacks.
		 */
		public void drag(Rect startRect, Rect endRect) {
			TossLog.d(TAG, "startRect: " + startRect.toShortString());
	        TossLog.d(TAG, "endRect: " + endRect.toShortString());
			
			int dwidth = getDrawable().getIntrinsicWidth();
	        int dheight = getDrawable().getIntrinsicHeight();
	        
	        TossLog.d(TAG, "dwidth: " + dwidth);
	        TossLog.d(TAG, "dheight: " + dheight);
	                
	        ScaleParams startScaleParams = calculateScaleParams(ScaleType.FIT_CENTER, 
	        																		dwidth, 
	        																		dheight, 
	        																		startRect.width(), 
																		            startRect.height());
	        ScaleParams endScaleParams = calculateScaleParams(ScaleType.CENTER_CROP, 
	        																		dwidth, 
	        																		dheight, 
	        																		endRect.width(), 
																		            endRect.height());

	        ViewGroup.LayoutParams layoutParams = getLayoutParams();
	        // The view must cover the whole container so that the shrinking clip and moving
	        // position can place it anywhere.
	        layoutParams.width = LayoutParams.MATCH_PARENT;
	        layoutParams.height = LayoutParams.MATCH_PARENT;
	        setLayoutParams(layoutParams);
				
			ObjectAnimator zoomImageViewAnimator = createZoomImageViewAnimator(startScaleParams, 
																																								endScaleParams, 
																																								startRect, 
																																								endRect);
			AnimatorSet animatorSet = new AnimatorSet();
	        // Uses the platform's long animation duration, decelerating toward the end.
	        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
	        animatorSet.playTogether(zoomImageViewAnimator);
	        animatorSet.setInterpolator(new DecelerateInterpolator());
	        animatorSet.addListener(new AnimatorListenerAdapter() {
	        	
	        	@Override
	            public void onAnimationStart(Animator animation)  {
	        		if (expandedAnimationListener != null) {
	        			expandedAnimationListener.onZoomOutAnimationStart();
	        		}
	            }
	        	
	        	@Override
                public void onAnimationCancel(Animator animation) {
	        		currentAnimator = null;
                }
	                    
	            @Override
                public void onAnimationEnd(Animator animation) {
	                currentAnimator = null;
	                if (expandedAnimationListener != null) {
	        			expandedAnimationListener.onZoomOutAnimationEnd();
	        		}
	            }
	            
	        });
	        // The old animator is cancelled before the new one is assigned. Its cancel callback
	        // sets currentAnimator to null, so assigning first would let that callback wipe out
	        // the new reference.
	        if (currentAnimator != null) {
	        	currentAnimator.cancel();
	        }
	        animatorSet.start();
	        currentAnimator = animatorSet;
		}
		
		public void zoomIn(View parentView, final Rect startRect) {
			// While any animation runs, a call to zoomIn is ignored entirely rather than queued.
			if (currentAnimator == null) {
				parentViewRect = new Rect();
				Point globalOffset = new Point();
		        // This fills in the parent's visible rectangle and its top-left corner, both in
		        // window coordinates. Subtracting that corner moves both rectangles into parent
		        // coordinates. For example, a parent at (0,75) sized 1080x1845 becomes
		        // (0,0,1080,1845), and a startRect of (100,400,400,700) becomes (100,325,400,625).
		        parentView.getGlobalVisibleRect(parentViewRect, globalOffset);
		        startRect.offset(-globalOffset.x, -globalOffset.y);
		        parentViewRect.offset(-globalOffset.x, -globalOffset.y);
		        Rect endRect = new Rect(parentViewRect);	
		        
		        TossLog.d(TAG, "startRect: " + startRect.toShortString());
		        TossLog.d(TAG, "endRect: " + endRect.toShortString());
		        TossLog.d(TAG, "globalOffset: " + globalOffset.x + " " + globalOffset.y);
		                
				int dwidth = getDrawable().getIntrinsicWidth();
		        int dheight = getDrawable().getIntrinsicHeight();
		        
		        TossLog.d(TAG, "dwidth: " + dwidth);
		        TossLog.d(TAG, "dheight: " + dheight);
		                
				// The image starts center-cropped to fill the thumbnail and ends fit-centered,
				// showing the whole image in the full bounds.
				ScaleParams startScaleParams = calculateScaleParams(ScaleType.CENTER_CROP, 
								                                                                        dwidth, 
								                                                                        dheight, 
								                                                                        startRect.width(), 
																                                        startRect.height());
				ScaleParams endScaleParams = calculateScaleParams(ScaleType.FIT_CENTER, 
								                                                                    dwidth, 
								                                                                    dheight, 
								                                                                    endRect.width(), 
																            		                endRect.height());

				ViewGroup.LayoutParams layoutParams = getLayoutParams();
				layoutParams.width = LayoutParams.MATCH_PARENT;
            	layoutParams.height = LayoutParams.MATCH_PARENT;
            	setLayoutParams(layoutParams);
					
				ObjectAnimator zoomImageViewAnimator = createZoomImageViewAnimator(startScaleParams, 
				                                                                                                                        endScaleParams, 
				                                                                                                                        startRect, 
																		                                                                endRect);
				// The background fades from transparent to black in step with the zoom.
				ObjectAnimator parentBackgroundAnimator = createBackgrounColorAnimator(BACKGROUND_COLOR_INIT,
																					   BACKGROUND_COLOR_FINAL);
				AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
                animatorSet.playTogether(zoomImageViewAnimator, parentBackgroundAnimator);
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation)  {
                    	if (expandedAnimationListener != null) {
                			expandedAnimationListener.onZoomInAnimationStart();
                		}
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        currentAnimator = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        currentAnimator = null;
                        if (expandedAnimationListener != null) {
                			expandedAnimationListener.onZoomInAnimationEnd();
                		}
                    }
                    
                });
                // No cancel is needed here, because the guard above ensures that nothing is
                // running.
                animatorSet.start();
                currentAnimator = animatorSet;
			}
		}
	        
	    /**
	     * Runs the reverse of zoomIn. It leaves the layout params alone, relying on the
	     * MATCH_PARENT that zoomIn already set.
	     */
	    public void zoomOut(Rect endRect) {
	    	Rect startRect = new Rect(parentViewRect);	
	    	TossLog.d(TAG, "startRect: " + startRect.toShortString());
	        TossLog.d(TAG, "endRect: " + endRect.toShortString());
	                
			int dwidth = getDrawable().getIntrinsicWidth();
	        int dheight = getDrawable().getIntrinsicHeight();
	        
	        TossLog.d(TAG, "dwidth: " + dwidth);
	        TossLog.d(TAG, "dheight: " + dheight);
	                
	        ScaleParams startScaleParams = calculateScaleParams(ScaleType.FIT_CENTER, 
	        																		dwidth, 
	        																		dheight, 
	        																		startRect.width(), 
																		            startRect.height());
	        ScaleParams endScaleParams = calculateScaleParams(ScaleType.CENTER_CROP, 
	        																		dwidth, 
	        																		dheight, 
	        																		endRect.width(), 
																		            endRect.height());
			ObjectAnimator zoomImageViewAnimator = createZoomImageViewAnimator(startScaleParams, 
																																								endScaleParams, 
																																								startRect, 
																																								endRect);
			// The background fades back from black to transparent during the shrink.
			ObjectAnimator parentBackgroundAnimator = createBackgrounColorAnimator(BACKGROUND_COLOR_FINAL, 
																				   BACKGROUND_COLOR_INIT);
			AnimatorSet animatorSet = new AnimatorSet();
	        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
	        animatorSet.playTogether(zoomImageViewAnimator, parentBackgroundAnimator);
	        animatorSet.setInterpolator(new DecelerateInterpolator());
	        animatorSet.addListener(new AnimatorListenerAdapter() {
	        	
	        	@Override
	            public void onAnimationStart(Animator animation)  {
	        		if (expandedAnimationListener != null) {
	        			expandedAnimationListener.onZoomOutAnimationStart();
	        		}
	            }
	        	
	        	@Override
                public void onAnimationCancel(Animator animation) {
	        		currentAnimator = null;
                }
	                    
	            @Override
                public void onAnimationEnd(Animator animation) {
	                currentAnimator = null;
	                if (expandedAnimationListener != null) {
	        			expandedAnimationListener.onZoomOutAnimationEnd();
	        		}
	            }
	            
	        });
	        if (currentAnimator != null) {
	        	currentAnimator.cancel();
	        }
	        animatorSet.start();
	        currentAnimator = animatorSet;
	    }
	    
	    public float getScale() {
	    	return scale;
	    }
	    
	    /**
	     * ObjectAnimator calls these setters by the property names "scale", "dx", "dy" and
	     * "clipRect", so renaming them would break the animation. invalidate redraws each frame.
	     */
	    public void setScale(float scale) {
	    	this.scale = scale;
	    	 invalidate();
	    }
	    
	    public float getDx() {
	    	return dx;
	    }
	    
	    public void setDx(float dx) {
	    	this.dx = dx;
	    	invalidate();
	    }
	    
	    public float getDy() {
	    	return dy;
	    }
	    
	    public void setDy(float dy) {
	    	this.dy = dy;
	    	 invalidate();
	    }
	    
	    public Rect getClipRect() {
	    	return clipRect;
	    }
	    
	    /**
	     * There is no invalidate here, because the scale, dx and dy setters animated in the same
	     * frame already trigger the redraw.
	     */
	    public void setClipRect(Rect clipRect) {
	    	this.clipRect = clipRect;
	    }
    
	    /**
	     * Returns the scale and offset that place a dwidth x dheight drawable in a vwidth x
	     * vheight box. Any other scale type returns all zeros.
	     */
	    private ScaleParams calculateScaleParams (ScaleType scaleType, 
	    																  float dwidth, 
	    																  float dheight, 
	    				                                                  float vwidth, 
	    				                                                  float vheight) {
	    	float scale = 0;
	    	float dx = 0;
	    	float dy = 0;	    	
	    	if (ScaleType.FIT_CENTER == scaleType) {
	    		float scaleX = vwidth / dwidth;
	            float scaleY = vheight / dheight;
	            // Fit-center uses the smaller ratio so the whole image fits. For example, 800x600
	            // into 1080x1845 gives min(1.35, 3.075)=1.35, dx=(1080-1080)*0.5+0.5=0.5 and
	            // dy=(1845-810)*0.5+0.5=518.
	            scale = Math.min(scaleX, scaleY);
	            dx = ((vwidth - dwidth * scale) * 0.5f) + 0.5f;
	            dy = ((vheight - dheight * scale) * 0.5f) + 0.5f;
	    	}
	    	else if (ScaleType.CENTER_CROP == scaleType) {
	    		// This compares aspect ratios without dividing. For example, 800x600 into 300x300
	    		// gives 240000 > 180000, so scale=300/600=0.5, dx=(300-400)*0.5+0.5=-49.5 and
	    		// dy=0.5. The negative dx centers the wider image, and the clip hides the
	    		// overflow.
	    		if (dwidth * vheight > vwidth * dheight) {
	    			scale = (float) vheight / (float) dheight;   
	    	        dx = ((vwidth - dwidth * scale) * 0.5f) + 0.5f;
	    		    dy = 0.5f;
	    	      }
	    	      else {
	    	    	  scale = (float) vwidth / (float) dwidth;
	    	          dx = 0.5f;
	    	          dy = ((vheight - dheight * scale) * 0.5f) + 0.5f;
	    	      }
	    	}
	    	return new ScaleParams(scale, dx, dy);
	    		
	    }
	    
	    /**
	     * Animates six properties on one animator so they stay in sync: scale, dx and dy for the
	     * content, X and Y for the view's position, and clipRect for the visible size.
	     */
	    private ObjectAnimator createZoomImageViewAnimator (ScaleParams startScaleParams,
	    																					   ScaleParams endScaleParams, 
	    																					   Rect startRect, 
	    				                                                                       Rect endRect) {
	    			
	        float startScale = startScaleParams.getScale();
	        float startDx = startScaleParams.getDx();
	        float startDy = startScaleParams.getDy();
	                
	        TossLog.d(TAG, "startScale: " + startScale);
	        TossLog.d(TAG, "startDx: " + startDx);
	        TossLog.d(TAG, "startDy: " + startDy);
	        
	        float endScale = endScaleParams.getScale();
	        float endDx = endScaleParams.getDx();
	        float endDy = endScaleParams.getDy();
	        
	        TossLog.d(TAG, "endScale: " + endScale);
	        TossLog.d(TAG, "endDx: " + endDx);
	        TossLog.d(TAG, "endDy: " + endDy);
	                       
	        PropertyValuesHolder scaleHolder = PropertyValuesHolder.ofFloat("scale", startScale, endScale);
	        PropertyValuesHolder dxHolder = PropertyValuesHolder.ofFloat("dx", startDx, endDx);
	        PropertyValuesHolder dyHolder = PropertyValuesHolder.ofFloat("dy", startDy, endDy);	      
	        // View.X and View.Y are relative to the parent, so both rectangles must already be in
	        // the container's coordinates.
	        PropertyValuesHolder leftHolder = PropertyValuesHolder.ofFloat(View.X, startRect.left, endRect.left);
	        PropertyValuesHolder topHolder = PropertyValuesHolder.ofFloat(View.Y, startRect.top, endRect.top);
	        PropertyValuesHolder clipRectHolder = PropertyValuesHolder.ofObject("clipRect", 
	        																																			new RectEvaluator(), 
	        																																			startRect, 
	        																																			endRect);
	        		        
	        return ObjectAnimator.ofPropertyValuesHolder(this, 
	        																                  scaleHolder,
	        																                  dxHolder,
	        																                  dyHolder,
	        																                  leftHolder,
	        																                  topHolder, 
	        																                  clipRectHolder);
		}
	    	
	    private ObjectAnimator createBackgrounColorAnimator(int startColor, int endColor) {
	    	ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(getParent(), "backgroundColor", 
	    																									new int[] {startColor, endColor});
	        // ArgbEvaluator blends each color channel separately. Plain integer interpolation
	        // between the two packed colors would pass through unrelated colors.
	        backgroundAnimator .setEvaluator(new ArgbEvaluator());   
	        return backgroundAnimator;
	    }
	    
	}
	
	/**
	 * Holds one fit result from calculateScaleParams, which becomes the start or end values of an
	 * animation.
	 */
	private final class ScaleParams {
		private float scale;
		private float dx;
		private float dy;

		private ScaleParams(float scale, float dx, float dy) {
			this.scale = scale;
			this.dx = dx;
			this.dy = dy;
		}

		public float getScale() {
			return scale;
		}
		
		public float getDx() {
			return dx;
		}
		
		public float getDy() {
			return dy;
		}
	}
}
