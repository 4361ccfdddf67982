/*
 * Shows today's study-plan alerts as swipeable cards. onCreate reads the saved username, milestone
 * and exam from the shared "MyPrefs" store and fetches today's alerts from the server through
 * HandleJSON. It fills in a missing milestone or exam from the response, then takes one of three
 * paths: back to MainActivity when offline, a make-plan button when the list is empty, or one card
 * per unfinished alert added to a ViewFlipper. Horizontal flings on the flipper, read by
 * SwipeGestureDetector, move between the cards. The start-service button launches MyService with
 * the stored username and switches to the update image.
 */
package com.dorrilor.studyplanalerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;

public class SignOffScreen extends Activity {

	SharedPreferences sharedpreferences;
	/**
	 * Same preferences name and key strings as WebViewActivity declares, so both screens read and
	 * write one store.
	 */
	public static final String MyPREFERENCES = "MyPrefs" ;
	/**
	 * Stored as a string; onCreate tests it with contains("true"), so any value containing that
	 * text counts as active.
	 */
	public static final String alarmsSetKey = "alarmsSetKey";
	public static final String usernameKey = "usernameKey";
	public static final String hostname = "www.studyplanner.example";
	public static final String hostname_ip = "www.studyplanner.example";
	
	private HandleJSON alertsJSON;
	
	/**
	 * Base query for today's alerts; onCreate appends the date and username parameters.
	 */
	private String alertsUrl = "http://www.studyplanner.example/main/study_plans/study_plan_alerts.php?mode=today";
	
	private ViewFlipper mViewFlipper;
	private Context mContext;
	/**
	 * Minimum horizontal travel, in pixels, between the start and end of a fling for
	 * SwipeGestureDetector to treat it as a swipe; the speed threshold below must also be met.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	  /**
	   * Minimum horizontal fling speed in pixels per second, so a 150-pixel drag at 150 px/s
	   * passes the distance test but is still ignored.
	   */
	  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	  /**
	   * Every touch on the flipper is forwarded to this detector, which calls
	   * SwipeGestureDetector.onFling.
	   */
	  private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState)
	    {

		 	
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_signoff);
	        
	        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	        
	        ImageButton startServiceButton = (ImageButton) findViewById(R.id.start_service);
	        startServiceButton.setVisibility(View.VISIBLE);
	        
	        
	    // The update image shows only when the stored alarm flag contains "true"; a missing key or
	    // any other value shows the setup image.
	    if (sharedpreferences.contains(alarmsSetKey) ){
	    	String alarmsActive = sharedpreferences.getString(alarmsSetKey, "");
	    	if(alarmsActive.contains("true")){
			    	startServiceButton.setBackgroundResource(R.drawable.updatealertsbutton);
			    }else{
			    	
			    	startServiceButton.setBackgroundResource(R.drawable.setupalertsbutton);
			    }
		}else{
	    	startServiceButton.setBackgroundResource(R.drawable.setupalertsbutton);
	    }

	    /* Swipe Gesture Start */    
	    mContext = this;
		mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

		// Returning true consumes every touch, so the flipper keeps receiving the whole gesture,
		// including the final up event the detector needs to recognise a fling.
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				detector.onTouchEvent(event);
				return true;
			}
		});
		/* Swipe Gesture End */
		mAnimationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {}
		};
	    
	   // Defaults are an empty username and exam, while a missing milestone reads as the text
	   // "null", which the fill-in below treats like an absent value.
	   String username = sharedpreferences.getString(usernameKey, "");
	   String userexam = sharedpreferences.getString("userexamKey","");
	   String userMilestone = sharedpreferences.getString("milestoneKey","null");
	   
	   TextView study_plan_h = (TextView) findViewById(R.id.study_plan_heading);
	   TextView study_plan_e = (TextView) findViewById(R.id.study_plan_exam);
	   
	   // The URL gets today's date as zero-padded year-month-day plus the URL-encoded username,
	   // e.g. user "a b" becomes &username=a%20b.
	   alertsJSON = new HandleJSON(alertsUrl+"&date="+String.format("%1$tY-%1$tm-%1$td", Calendar.getInstance())+"&username="+Uri.encode(username));
	    // getAlerts, getMilestone, getExamName and notConnected are read only after fetchRunning
	    // turns false.
	    alertsJSON.fetchJSON();
 
	    // wait for the fetch to finish
		while(alertsJSON.fetchRunning);
	    
	    ArrayList<SLAlert> list = alertsJSON.getAlerts();
	    // Logs the username unencoded, so the logged link can differ from the one requested.
	    Log.d("plan","link "+alertsUrl+"&date="+String.format("%1$tY-%1$tm-%1$td", Calendar.getInstance())+"&username="+username);
	    Log.d("plan","total alerts "+list.size());
	    
	    	Log.d("plan","milestone "+userMilestone);
	    	
	    	// One editor serves the milestone and exam fill-ins here and the exam fill-in in the
	    	// non-empty branch; each commit writes whatever has been put so far.
	    	SharedPreferences.Editor editor = sharedpreferences.edit();
	    	
	    	// milestone missing locally: take it from the server
	    	if(userMilestone==null||userMilestone.equals("null")){
	    		Log.d("plan","milestone "+alertsJSON.getMilestone());
	    		// A server milestone that is neither null nor the text "null" is stored; otherwise
	    		// "1" is stored.
	    		if(alertsJSON.getMilestone()!=null&&!alertsJSON.getMilestone().equals("null")){
		    		editor.putString("milestoneKey", alertsJSON.getMilestone());
		    		
	    		}else{
	    			 editor.putString("milestoneKey", "1");
	    		}
	    		// The heading uses this server value on this run, while the stored value applies
	    		// on later launches.
	    		userMilestone = alertsJSON.getMilestone();
	    		
	    		editor.commit();
	    	}
	  	   
	    	// An exam name that is blank after trimming is replaced by the server's, and userexam
	    	// is updated too so the heading shows it.
	    	if(userexam.trim().length()==0){
	    		editor.putString("userexamKey", alertsJSON.getExamName());
	    		userexam = alertsJSON.getExamName();
		    
		    	editor.commit();
	    	}
	    
	    TextView tv;
	    LinearLayout lm = (LinearLayout) findViewById(R.id.study_plan_list);
	    // Offline takes precedence over the list checks; finish() does not return early, so the
	    // rest of onCreate still runs after the switch to MainActivity.
	    if (alertsJSON.notConnected){
		        Toast.makeText(this, "Offline Mode Not Available: Connect to Internet!", Toast.LENGTH_LONG).show();
		        Intent myIntent = new Intent(this, MainActivity.class);
		        startActivity(myIntent);
		        finish();
	    }else
	    if(list.size()==0){
	     	
	    	// The milestone number is left out of the heading only when userMilestone is null.
	    	if(userMilestone == null){
	    		study_plan_h.setText("Your Milestone Study Plan");
	    	}else
	    	study_plan_h.setText("Your Milestone "+userMilestone+" Study Plan");
	    	study_plan_e.setText("Study Plan Not Ready");
	    	
	    	ImageView swipe_rBtn =  (ImageView) findViewById(R.id.swipe_right);
	 	    ImageView swipe_lBtn =  (ImageView) findViewById(R.id.swipe_left);
	 	    
	 	    // With nothing to swipe, both arrow hints are hidden; the check after this branch
	 	    // shows them only for a non-empty list.
	 	    swipe_rBtn.setVisibility(View.INVISIBLE);
	 	    swipe_lBtn.setVisibility(View.INVISIBLE);
		     Log.d("plan","hding swipe uttons");
	    	// ARGB colour with alpha 0xa0, giving a partly see-through light grey panel behind the
	    	// button.
	    	lm.setBackgroundColor(0xa0f6f6f6);
	    	
	    	LinearLayout bl = new LinearLayout(this);
	        bl.setOrientation(LinearLayout.VERTICAL);
	        bl.setPadding(5, 0, 5, 0);
	        
	        // The container fills the width and has 10-pixel top and bottom margins.
	        LinearLayout.LayoutParams paramsL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	paramsL.bottomMargin = 10;
	    	paramsL.topMargin = 10;
            
            bl.setLayoutParams(paramsL);
            
            
            ImageButton makeStudyPlan = new ImageButton(this);
	    	makeStudyPlan.setBackgroundResource(R.drawable.makeplanbutton);
	        
            LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsB.gravity = Gravity.CENTER_HORIZONTAL;
            
            makeStudyPlan.setLayoutParams(paramsB);
            
	    	// The target depends on the exam stored at click time, not at onCreate: a blank exam
	    	// opens the exam-change page, any other value opens the study-plan page, and this
	    	// screen then closes.
	    	makeStudyPlan.setOnClickListener(new View.OnClickListener() {

			      @Override
			      public void onClick(View v) {
			        	String examname = sharedpreferences.getString("userexamKey", "");
			        	Intent myIntent = new Intent(SignOffScreen.this, WebViewActivity.class);
			        	
			        	Log.d("Login", "now exmaname "+examname);
			        	
			        	if(examname.trim().length()==0){
				        	
			        	myIntent.putExtra("url", "http://www.studyplanner.example/change-exam");
				        
				        }else{
			        	myIntent.putExtra("url", "http://www.studyplanner.example/my_studyplan");
			        	}
			        	
			        startActivity(myIntent);
			        finish(); 		
			        
			      }
			    });
	    	bl.addView(makeStudyPlan);
	    	lm.addView(bl);	        
	    	
	    }else{
	    	// Writes the server's exam name to preferences if the stored exam is still blank.
	    	if(userexam.trim().length()==0){
	    	Log.d("login", "exam "+alertsJSON.getExamName());
	    	editor.putString("userexamKey", alertsJSON.getExamName());
	    	 editor.commit();
	    	}
	    Calendar cal = Calendar.getInstance();
	    // The heading shows the milestone and today's date as abbreviated month, two-digit day and
	    // four-digit year.
	    study_plan_h.setText("Milestone "+userMilestone+" Plan ("+String.format("%1$tb %1$td, %1$tY", cal)+")");
	    study_plan_e.setText("Exam: "+userexam);
	    
	    }
	    
	    ImageView swipe_rBtn =  (ImageView) findViewById(R.id.swipe_right);
	    ImageView swipe_lBtn =  (ImageView) findViewById(R.id.swipe_left);
	    
	    // The arrows become visible whenever the server returned alerts, even if every one has
	    // already ended and no card is added.
	    if(list.size()>0){
	    swipe_rBtn.setVisibility(View.VISIBLE);
	    swipe_lBtn.setVisibility(View.VISIBLE);
	    }
	    
	    // Each alert that has not ended becomes one vertical card in the flipper, in list order;
	    // ended alerts are skipped, so there can be fewer cards than list.size().
	    for(int i=0; i<list.size(); i++){
		      SLAlert cur_alert = list.get(i);
		      // The end time in milliseconds is compared with the current time; an alert ending at
		      // the current millisecond still counts as not ended (<=).
		      long time = cur_alert.getEndDate().getTimeInMillis();
		      // only alerts that have not ended yet
		      if ( (Calendar.getInstance().getTimeInMillis()) <= time){
		      // Linear Layout
		      LinearLayout ll = new LinearLayout(this);
		      ll.setOrientation(LinearLayout.VERTICAL);
		      ll.setPadding(5, 15, 5, 15);
		     
		      // time
		      
		      tv = new TextView(this);
		      

		      // Time range in 12-hour form with upper-case AM/PM, e.g. a 9:05 to 10:30 slot shows
		      // "09:05 AM - 10:30 AM".
		      tv.setText(String.format("%1$tI:%1$tM %1$Tp", cur_alert.getDate())+" - "+String.format("%1$tI:%1$tM %1$Tp", cur_alert.getEndDate()));
		      tv.setBackgroundColor(0xffdeefef);
		      
		      tv.setTextSize(18);
		      tv.setTextColor(0xffef4900);
		      tv.setTypeface(null, Typeface.BOLD);
		      tv.setPadding(5, 5, 5, 5);
		      tv.setGravity(Gravity.CENTER_HORIZONTAL);
		      
		      
		      LinearLayout.LayoutParams paramsA = new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		      // 50-pixel side margins inset the time band from the card edges.
		      paramsA.leftMargin=50;
		      paramsA.rightMargin=50;
		      
		      tv.setLayoutParams(paramsA);
		      ll.addView(tv);
		      
		      
		      // icon 
		      ImageView icon = new ImageView(this);
		      // Each type check is independent; an unknown type leaves the ImageView without an
		      // image, so it takes up only its padding.
		      if(cur_alert.getAlarmType().equals("practice")){
		    	
		    	  icon.setImageResource(R.drawable.practice);
		      }
		      if(cur_alert.getAlarmType().equals("improvement")){
			    	icon.setImageResource(R.drawable.improvement_task);
		      }
		      if(cur_alert.getAlarmType().equals("chapter_master")){
			    	icon.setImageResource(R.drawable.chapter_master);
		      }
		      if(cur_alert.getAlarmType().equals("good_enough_meter")){
			    	icon.setImageResource(R.drawable.good_enough_meter);
		      }
		      if(cur_alert.getAlarmType().equals("revision")){
			    	icon.setImageResource(R.drawable.revision);
		      }
		      if(cur_alert.getAlarmType().equals("ideal_timing")){
			    	icon.setImageResource(R.drawable.ideal_timing);
		      }
		      
		      
		      
		      // Routine alerts choose their icon by substring of the message; the checks run in
		      // order and the last match wins, e.g. "Coaching Break" first sets the coaching icon
		      // and then the relax icon, which stays.
		      if(cur_alert.getAlarmType().equals("routine")){
		    	  if(cur_alert.getMessage().contains("Wake Up")){
			      	icon.setImageResource(R.drawable.wakeup);
			      }
		    	  if(cur_alert.getMessage().contains("School Time")){
				    	icon.setImageResource(R.drawable.school);
				      }
		    	  if(cur_alert.getMessage().contains("Coaching")){
				    	icon.setImageResource(R.drawable.coaching);
				      }
		    	  if(cur_alert.getMessage().contains("Boards Prep")){
				    	icon.setImageResource(R.drawable.boards);
				      }
		    	  if(cur_alert.getMessage().contains("Walk Outside")){
				    	icon.setImageResource(R.drawable.walk_outside);
				      }
		    	  if(cur_alert.getMessage().contains("Bath and Breakfast")){
				    	icon.setImageResource(R.drawable.breakfast);
				      }
		    	  if(cur_alert.getMessage().contains("Lunch Time")){
				    	icon.setImageResource(R.drawable.food);
				      }
		    	  if(cur_alert.getMessage().contains("Meal Time")){
				    	icon.setImageResource(R.drawable.food);
				      }
		    	  if(cur_alert.getMessage().contains("Play Outside")){
				    	icon.setImageResource(R.drawable.exercise);
				      }
		    	  if(cur_alert.getMessage().contains("Recreational")){
				    	icon.setImageResource(R.drawable.exercise);
				      }
		    	  if(cur_alert.getMessage().contains("Dinner Time")){
				    	icon.setImageResource(R.drawable.food);
				      }
		    	  if(cur_alert.getMessage().contains("Sleep")){
				    	icon.setImageResource(R.drawable.sleep);
				      }
		    	  if(cur_alert.getMessage().contains("Break")){
				    	icon.setImageResource(R.drawable.relax);
				      }   
		    	  if(cur_alert.getMessage().contains("Relax")){
				    	icon.setImageResource(R.drawable.relax);
				      }
		    	  if(cur_alert.getMessage().contains("Busy")){
				    	icon.setImageResource(R.drawable.relax);
				      }   
		    	  
		      }
		      
		      // relax = break
		       
		      icon.setPadding(5, 5, 5, 5);
		     
		      ll.addView(icon);
		      // main message
		      TextView messageView = new TextView(this);
		      messageView.setText(cur_alert.getMessage());
		      messageView.setTextSize(18);
		      messageView.setTag(cur_alert.getUrl());
		      messageView.setTypeface(null,
			                Typeface.BOLD);
		      messageView.setPadding(10, 0, 10, 0);
		      messageView.setGravity(Gravity.CENTER_HORIZONTAL);
		      // secondary message
		      TextView subMsgView = new TextView(this);
		      // The server code "daily_task" is shown as "Daily Task"; any other sub-message is
		      // shown as is.
		      if(cur_alert.getSubMsg().equals("daily_task")){
		    	  subMsgView.setText("Daily Task");
		      }else
		      subMsgView.setText(cur_alert.getSubMsg());
		      subMsgView.setPadding(10, 0, 10, 0);
		      subMsgView.setTextSize(14);
		      subMsgView.setGravity(Gravity.CENTER_HORIZONTAL);
		     
		      ll.addView(messageView);
		      ll.addView(subMsgView);
		      
		      // Only non-routine alerts get a practice button; routine cards end with the two text
		      // lines.
		      if(!cur_alert.getAlarmType().equals("routine")){
		      
		      LinearLayout.LayoutParams paramsT = new LinearLayout.LayoutParams(
		    			LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    	paramsT.topMargin = 10;
		    	paramsT.bottomMargin = 10;
		    	paramsT.leftMargin= 50;
		    	paramsT.rightMargin= 50;
		    	paramsT.gravity = Gravity.CENTER_HORIZONTAL;
			      
		    	ImageButton practiceNowButton = new ImageButton(this);
		    	practiceNowButton.setBackgroundResource(R.drawable.practicenowbutton);
		    	practiceNowButton.setLayoutParams(paramsT);
		    	// The click handler reads the URL back from the clicked view's tag.
		    	practiceNowButton.setTag(cur_alert.getUrl());
		    	
		    	practiceNowButton.setOnClickListener(new View.OnClickListener() {

				      @Override
				      public void onClick(View v) {
				    	  
				        	// Unlike the make-plan button, this one keeps the screen open, so Back
				        	// returns to the cards.
				        	Intent myIntent = new Intent(SignOffScreen.this, WebViewActivity.class);
				        	
				        	myIntent.putExtra("url", v.getTag().toString());
				        	     	
					        startActivity(myIntent);
					        
				      }
				    }); 	
		    	
		    	ll.addView(practiceNowButton);}
		     // Cards are added in list order, so the flipper first shows the first unfinished
		     // alert in the server's order.
		     mViewFlipper.addView(ll);		      
		      }
		    }
	    
	    }
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu)
	    {
	        return super.onCreateOptionsMenu(menu);
	    }
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {

	        boolean handled = false;
	        // Only item id 0 is reported as handled, and no action is taken for it; all other ids
	        // return false.
	        switch (item.getItemId())
	        {
	            case 0:
	                handled = true;
	                break;
	                
	            default:
	                break;
	        }
	        
	        return handled;
	    }
    /**
     * The toast is shown before stopService, whether or not the service was running.
     */
    public void onClickStopService(View V) 
    {
        Toast.makeText(this, "Study Plan Alerts Removed", Toast.LENGTH_LONG).show();
    	stopService(new Intent(this, MyService.class));
    }
    
     
    /**
     * Records serviceStoppedKey as true, then starts MyService with the stored username if the key
     * exists; otherwise opens LoginView.
     */
    public void onClickStartService(View V) 
    {
    	sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("serviceStoppedKey", true);
        editor.commit();
        
    	// logged in: start the alert service, else go to login
    	try{
    		 // The username key being present, even with an empty value, counts as logged in.
    		 if (sharedpreferences.contains(usernameKey)){
    		    	
    		    	String username = sharedpreferences.getString(usernameKey, "");
    		    	
    		    	Intent serviceIntent = new Intent(this, MyService.class);
    					serviceIntent.putExtra("username", username);
    				startService(serviceIntent);
    				ImageButton startServiceButton = (ImageButton) findViewById(R.id.start_service);
        			
        			startServiceButton.setVisibility(View.VISIBLE);
    				// Switches to the update image, matching what onCreate shows when alarmsSetKey
    				// contains "true"; that key itself is not written here.
    				startServiceButton.setBackgroundResource(R.drawable.updatealertsbutton);
    				
    			}else{
    			Intent myIntent = new Intent(SignOffScreen.this, LoginView.class);
    			startActivity(myIntent);
    		}
    	}catch(Exception e){e.printStackTrace();}
    	
    }
    
	  private Animation.AnimationListener mAnimationListener;
	  
	 /**
	  * Reads flings on the flipper: a leftward swipe shows the next card and a rightward one the
	  * previous card; vertical motion plays no part.
	  */
	 class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

		  @Override
		  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			  float velocityY) {

			// E.g. a fling from x 400 to x 250 moves 150 > 120 pixels leftward, so at a speed
			// above 200 px/s it advances. Any exception is printed and the fling is reported as
			// unhandled.
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.left_in));
					mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.left_out));
					// A fresh Animation is loaded on each fling, so the listener is attached every
					// time; its callbacks are all empty.
					mViewFlipper.getInAnimation().setAnimationListener(
							mAnimationListener);
					mViewFlipper.showNext();
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.right_in));
					mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.right_out));
					mViewFlipper.getInAnimation().setAnimationListener(
							mAnimationListener);
					mViewFlipper.showPrevious();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Flings shorter than 120 pixels or slower than 200 px/s end up here.
			return false;
		}
	  }

}
