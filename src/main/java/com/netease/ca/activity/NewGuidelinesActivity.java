/*
 * First-run guide made of swipeable pages in a ScrollLayout, with an indicator image that follows
 * the selected page. Two actions leave it for MainChooseActivity: the skip button, or a left swipe
 * of more than 30 pixels on the guide03 page. onTouch detects the swipe by comparing the down and
 * up positions.
 */
package com.netease.ca.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.ca.R;
import com.netease.ca.view.OnPageSelectedListener;
import com.netease.ca.view.ScrollLayout;

/*
 * 
 * 新手引导页
 * 
 */
public class NewGuidelinesActivity extends BaseActivity implements
	View.OnClickListener, View.OnTouchListener, OnPageSelectedListener {

    private ImageView skipButton;
    private ImageView guideIndicator;
    private LinearLayout guide03Layout;
    private ScrollLayout scrollLayout;
    /**
     * downX and downY hold the last down event; upX and upY are overwritten by every other event,
     * moves included, so at lift they hold the lift point.
     */
    private float downX, downY, upX, upY;
    private int currentPage;

    @Override
    public final void onCreatePage() {
	super.onCreatePage();
	
	setContentView(R.layout.newguidelines);
	
	skipButton = (ImageView) findViewById(R.id.skip);
	skipButton.setOnClickListener(this);
	guideIndicator = (ImageView) findViewById(R.id.guide_no);
	guide03Layout = (LinearLayout) findViewById(R.id.guide03);
	guide03Layout.setOnTouchListener(this);
	
	scrollLayout = (ScrollLayout) this.findViewById(R.id.ScrollLayoutTest);
	scrollLayout.setOnPageSelectedListener(this);
	currentPage = 0;
    }

    @Override
    public final void onPageSelected(int index) { // $codepro.audit.disable
	// Indexes 0 to 2 map to the three indicator images; any other index leaves the current image
	// unchanged.
	switch (index) {
	case 0: guideIndicator.setImageResource(R.drawable.guide_no1); 
	    	break;
	case 1: guideIndicator.setImageResource(R.drawable.guide_no2);
		break;
	case 2: guideIndicator.setImageResource(R.drawable.guide_no3);
	    	break;
	}
    }

    @Override
    public void onClick(View view) {
	switch (view.getId()) {
	case R.id.skip:
	    ActivityStack.getInstance().startActivityWithOptions(MainChooseActivity.class,
		    new ActivityIntentParams());
	    break;
	}
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    downX = event.getX();
	    downY = event.getY();
	} else {
	    upX = event.getX();
	    upY = event.getY();
	}
	// Only the lift of the finger counts, so one swipe opens the main screen once. A touch
	// exactly at x=0 is ignored. Example: down at 200 and up at 160 gives -40, which is below
	// -30, so it counts as a left swipe.
	if (event.getAction() == MotionEvent.ACTION_UP && downX > 0 && upX > 0) {
	    if (upX - downX < -30) {
		System.out.println("left :" + (upX - downX));
		switch (view.getId()) {
		    case R.id.guide03:
			ActivityStack.getInstance().startActivityWithOptions(MainChooseActivity.class,
				new ActivityIntentParams());
			break;
		}
	    }
	}
	// Claiming the down event makes the layout receive the rest of the gesture, including the up
	// event the swipe check needs; every later event returns false.
	return event.getAction() == MotionEvent.ACTION_DOWN;
    }
}
